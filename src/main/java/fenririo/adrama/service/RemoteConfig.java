/*
 * Reads app settings from Firebase Remote Config by key and gives each one a type, with fallbacks
 * where the stored text is missing or malformed. init fetches and activates values for an
 * activity. Until that finishes, the getters return whatever values Firebase already holds active.
 * ApiService takes its server URL, token, decryption key and stream quality order from here.
 */
package fenririo.adrama.service;

import fenririo.adrama.model.Callback;
import fenririo.adrama.util.AppUtils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstraction layer above FirebaseRemoteConfig
 */

public class RemoteConfig {

    /**
     * Splits on commas, trims each piece and parses it, so "22, 18" gives [22, 18]. An empty
     * string splits to [""], and that empty piece, like any non-numeric piece, throws
     * NumberFormatException to the caller.
     */
    private static List<Integer> parseIntList(String commaSeparated) {
        String[] array = commaSeparated.split(",");
        List<Integer> output = new ArrayList<>();
        for (String s : array) {
            output.add(Integer.parseInt(s.trim()));
        }
        return output;
    }

    public static String getApiToken() {
        return FirebaseRemoteConfig.getInstance().getString("api_token");
    }

    /**
     * The trailing slash lets callers append a module name directly, so "host/api" becomes
     * "host/api/". An empty value becomes "/".
     */
    public static String getApiUrl() {
        String apiUrl = FirebaseRemoteConfig.getInstance().getString("api_url");
        if (!apiUrl.endsWith("/")) {
            apiUrl += "/";
        }
        return apiUrl;
    }

    /**
     * Pieces are not trimmed, so "A, B" yields " B". Arrays.asList returns a fixed-size list, so
     * callers cannot add to or remove from it.
     */
    public static List<String> getCategoryOrder() {
        String order = FirebaseRemoteConfig.getInstance().getString("category_order");
        return Arrays.asList(order.split(","));
    } 

    public static String getCryptKeyServer() {
        return FirebaseRemoteConfig.getInstance().getString("crypt_key_server");
    }

    public static long getDataVersion() {
        return FirebaseRemoteConfig.getInstance().getLong("data_version");
    }

    public static String getDefaultCategory() {
        return FirebaseRemoteConfig.getInstance().getString("category_default");
    }

    public static String getEmailTeam() {
        return FirebaseRemoteConfig.getInstance().getString("email_team");
    }

    /**
     * A zero or negative value, including a key that reads as 0, falls back to 25.
     */
    public static int getItemsInRow() {
        int value = (int) FirebaseRemoteConfig.getInstance().getLong("items_in_row");
        if (value <= 0) value = 25;
        return value;
    }

    /**
     * Empty or malformed text gives an empty JSONObject, so callers never receive null.
     */
    public static JSONObject getPlayerExtInfo() {
        String jsonText = FirebaseRemoteConfig.getInstance().getString("player_ext_info");
        JSONObject json;

        try {
            json = new JSONObject(jsonText);
        } catch (JSONException ex) {
            json = new JSONObject();
        }
        return json;
    }

    public static String getPlayerUserAgent() {
        return FirebaseRemoteConfig.getInstance().getString("player_user_agent");
    }

    public static int getSyncDelayInMinutes() {
        return (int) FirebaseRemoteConfig.getInstance().getLong("sync_delay_minutes");
    }

    public static String getWebsiteLink() {
        return FirebaseRemoteConfig.getInstance().getString("website_link");
    }

    /**
     * Any parse failure gives an empty list. GetYoutubeLink then falls back to the first extracted
     * stream.
     */
    public static List<Integer> getYoutubeQuality() {
        List<Integer> output;

        try {
            String data = FirebaseRemoteConfig.getInstance().getString("youtube_quality");
            output = parseIntList(data);

        } catch (Exception ex) {
            output = new ArrayList<>();
        }

        return output;
    }

   
    /**
     * Fetched values are reused for at least an hour before another fetch. The listener is bound
     * to the activity. When task.isSuccessful() is false a toast is shown and the callback gets
     * false. The callback may be null.
     */
    public static void init(Activity activity, Callback<Boolean> callback) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        remoteConfig.setConfigSettingsAsync(
                new FirebaseRemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build());

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(activity, task -> {
                    boolean ok = true;

                    if (!task.isSuccessful()) {
                        ok = false;
                        Toast.makeText(activity, "Sync Config Failed", Toast.LENGTH_SHORT).show();
                    }

                    if (callback != null) {
                        callback.run(ok);
                    }
                });
    }

    /**
     * Returns false when Google Play is not installed. Otherwise player_ext_enable must be a JSON
     * object with a boolean under "tv" or "mb". If that value is true, the result is true. If it
     * is false, the result depends on whether the player described by player_ext_info is
     * installed. A missing key or bad JSON returns false. For example, with {"tv":false} and forTv
     * false, the "mb" lookup throws and the method returns false.
     */
    public static boolean isPlayerExtEnable(Context context, boolean forTv) {

        if (!AppUtils.isGooglePlayInstalled(context))
            return false;

        String jsonText = FirebaseRemoteConfig.getInstance().getString("player_ext_enable");

        JSONObject json;
        try {
            json = new JSONObject(jsonText);

            boolean enable = json.getBoolean(forTv ? "tv" : "mb");
            if (!enable)
                return AppUtils.isExtPlayerInstalled(context, RemoteConfig.getPlayerExtInfo());
            else
                return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
