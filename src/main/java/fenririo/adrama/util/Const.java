/*
 * Shared constants: string keys for intent extras, preferences and JSON fields, plus integer codes
 * for statuses and playback events. The EXT_PLAYER codes are what
 * AppUtils.getExtPlayerVersionStatus returns, NO_NOTIFICATION is the id removeNotification skips,
 * and TV_MODE is the preference key isTvMode reads.
 */
package fenririo.adrama.util;

public interface Const {
    float ADS_VOLUME = 0.4f;

    String APP_FILE_NAME = "aDrama.apk";

    String APP_UPDATE_TAG = "DOWNLOAD_NEW_APK";

    String AUTO = "auto";

    /**
     * The three auto-next codes are -1, 0 and 1, so each mode can be told apart by plain
     * comparison.
     */
    int AUTO_NEXT_OFF = -1;

    int AUTO_NEXT_ON = 0;

    int AUTO_NEXT_ON_ADS = 1;

    String CHECK_UPDATE = "checkUpdate";

    String CLEAR = "clear";

    String CLEAR_HISTORY = "clearHistory";

    String CRYPT_KEY = "YOUR_16_BYTE_KEY";

    String CURRENT_CATEGORY = "currentCategory";

    String CURRENT_EP = "currentEp";

    String ENGLISH_SUB = "englishSub";

    String EPISODE = "episode";

    String EPISODES = "episodes";

    String EP_NUM_LIST = "epNumList";

    String EVENT = "event";

    /**
     * Checked with == in AppUtils, so the three player codes must stay distinct.
     */
    int EXT_PLAYER_INSTALLED = 1;

    int EXT_PLAYER_NONE = -1;

    int EXT_PLAYER_OLD = 0;

    String HAS_HIGH_QUALITY = "hasHighQuality";

    String HEADER = "header";

    String HIGH_QUALITY = "highQuality";

    String IS_ANDROID_TV = "isAndroidTV";

    String KEY = "key";

    String LANGUAGE = "language";

    String LANGUAGE_CHINESE = "zh";

    String LANGUAGE_DEFAULT = "en";

    String NOTIFICATION_ID = "NotificationId";

    /**
     * A negative sentinel, so it cannot clash with ids callers pass for real notifications.
     */
    int NO_NOTIFICATION = -1;

    float PLAYER_VOLUME = 1.0f;

    String POSITION = "position";

    String PREF_KEY_RECOMMENDATIONS = "pref_recommendations";

    String SHOW_POST_ADS = "showPostAds";

    String SORT_EP_DESC = "sortEpDesc";

    /**
     * Status codes are compared as plain ints, so each must stay unique.
     */
    int STATUS_ERROR = -1;

    int STATUS_NODE = 3;
    int STATUS_NORMAL = 1;
    int STATUS_SERVER = 2;
    int STATUS_YTB = 4;

    String SUBTITLE = "subtitle";

    String THUMB = "thumb";

    String TITLE = "title";

    String TV_MODE = "tvMode";

    String VIDEO = "video";

    int VIDEO_CLOSE = 0;
    int VIDEO_COMPLETE = 1;
    int VIDEO_NEXT = 2;
    int VIDEO_PREVIOUS = 3;
}
