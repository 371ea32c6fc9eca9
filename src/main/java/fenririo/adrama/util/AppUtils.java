/*
 * Static helpers for the app's Android chores: detecting TV devices, Play services and the
 * network; checking for an external player app and prompting to install it; building explicit
 * intents into that player from a JSON config; showing confirmation dialogs; reading and writing
 * text files; sizing external storage; and ordering category names. The external-player path runs
 * from checkExtPlayerAndRequest to getExtPlayerVersionStatus, which resolves externalPlayIntent,
 * then to displayConfirmDialog, and on OK to requestInstallApp. Every dialog overload ends in the
 * eight-argument displayConfirmDialog. TV detection combines the system UI mode with the TV_MODE
 * preference.
 */
package fenririo.adrama.util;

import static fenririo.adrama.util.Const.EXT_PLAYER_INSTALLED;
import static fenririo.adrama.util.Const.EXT_PLAYER_NONE;
import static fenririo.adrama.util.Const.EXT_PLAYER_OLD;
import static fenririo.adrama.util.Const.NO_NOTIFICATION;
import static fenririo.adrama.util.Const.TV_MODE;

import fenririo.adrama.R;
import fenririo.adrama.mobile.ui.FeedbackActivity;
import fenririo.adrama.model.Callback;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.ui.LeanbackActivity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Private so the class is used only through its static methods.
     */
    private AppUtils() {
    }

    /**
     * Sorts the player named by config into Const's three codes. It gives NONE when no activity
     * answers the non-TV play intent or the package lookup fails, OLD when the installed version
     * code is below config's version_code, and INSTALLED otherwise. A missing version_code reads
     * as 0, so any installed version passes; installed 120 against required 150 gives OLD.
     */
    private static int getExtPlayerVersionStatus(@NonNull Context context, @NonNull JSONObject config) {
        final PackageManager packageManager = context.getPackageManager();
        if (packageManager.resolveActivity(AppUtils.externalPlayIntent(config, false), 0) == null) {
            return EXT_PLAYER_NONE;
        }

        final String packageName = config.optString("appId");
        final int requiredVersion = config.optInt("version_code");
        long installedVersionCode = 0;
        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // getLongVersionCode exists only from API 28, so older releases read the int
            // versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                installedVersionCode = packageInfo.getLongVersionCode();
            } else {
                installedVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return EXT_PLAYER_NONE;
        }

        if (installedVersionCode < requiredVersion) {
            return EXT_PLAYER_OLD;
        }

        return EXT_PLAYER_INSTALLED;
    }

    /**
     * Check external player exists or update required.
     *
     * @return true if external player installed, otherwise false
     */
    public static boolean checkExtPlayerAndRequest(@NonNull Context context, @NonNull JSONObject config) {
        // Link and message key depend on status. An old player gets update_link and update_cn or
        // update_en; a missing one gets install_link_tv on TV devices or install_link otherwise,
        // with msg_cn or msg_en. The message text is then read from config under the chosen key.
        String playerLink = null, playerMsg = null;
        int status = getExtPlayerVersionStatus(context, config);
        if (status == EXT_PLAYER_INSTALLED) {
            return true;
        } else if (status == EXT_PLAYER_OLD) {
            playerLink = config.optString("update_link");
            playerMsg = LocaleHelper.isChinese(context) ? "update_cn" : "update_en";
        } else if (status == EXT_PLAYER_NONE) {
            playerLink = config.optString(isTvDevices(context) ? "install_link_tv" : "install_link");
            playerMsg = LocaleHelper.isChinese(context) ? "msg_cn" : "msg_en";
        }

        final String finalPlayerLink = playerLink;
        final String message = config.optString(playerMsg);
        // The dialog is cancelable with OK and Cancel, and only OK opens the link. The method
        // returns false at once, without waiting for the user's choice.
        AppUtils.displayConfirmDialog(context, context.getString(R.string.info), message,
                true, dialog -> requestInstallApp(context, finalPlayerLink));

        return false;
    }

    /**
     * Returns whether Play services report SUCCESS. On failure the system error dialog appears
     * only when showDialog is set and the error is one the user can resolve; it uses request code
     * 0.
     */
    public static boolean checkGoogleService(@NonNull Activity activity, boolean showDialog) {
        GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
        int status = gaa.isGooglePlayServicesAvailable(activity);
        boolean available = status == ConnectionResult.SUCCESS;
        if (!available && showDialog && gaa.isUserResolvableError(status)) {
            gaa.showErrorDialogFragment(activity, status, 0);
        }
        return available;
    }

    /**
     * Parses JSON array text into a list of strings, and null gives an empty list. A parse error
     * is logged and leaves only the elements read before it: ["a","b"] gives [a, b], and malformed
     * text gives [].
     */
    @NonNull
    public static List<String> convertJSONArrayStrToListStr(@Nullable String jsonString) {
        List<String> list = new ArrayList<>();
        if (jsonString == null) {
            return list;
        }
        try {
            JSONArray arr = new JSONArray(jsonString);
            for (int i = 0; i < arr.length(); i++) {
                list.add(arr.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Core builder behind every other dialog helper. yes and no are string resource ids, and -1
     * means no label for that button. Web URLs in the message become clickable spans. A
     * LeanbackActivity context gets an explicit alert theme and a lighter negative-button colour.
     */
    public static void displayConfirmDialog(@NonNull Context context, @Nullable String title, @NonNull String message,
                                            boolean isCancelable, int yes, int no,
                                            Callback<AlertDialog> yesCallback, Callback<Void> noCallback) {
        final boolean isTvMode = context instanceof LeanbackActivity;
        String yButton = null;
        String nButton = null;
        if (yes != -1) {
            yButton = context.getString(yes);
        }

        if (no != -1) {
            nButton = context.getString(no);
        }

        final SpannableString spannableString = new SpannableString(message);
        Linkify.addLinks(spannableString, Linkify.WEB_URLS);

        AlertDialog.Builder builder = (isTvMode ?
                new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert) :
                new AlertDialog.Builder(context))
                .setTitle(title)
                .setMessage(spannableString)
                .setCancelable(isCancelable);
        // A cancelable dialog gets both buttons; each callback receives null, and the dialog
        // closes itself after the click. A non-cancelable dialog gets only the positive button,
        // whose real handler is attached after show below.
        if (isCancelable) {
            builder.setPositiveButton(yButton, (dialog, which) -> {
                if (yesCallback != null) {
                    yesCallback.run(null);
                }
            }).setNegativeButton(nButton, (dialog, which) -> {
                if (noCallback != null) {
                    noCallback.run(null);
                }
            });
        } else {
            builder.setPositiveButton(yButton, null);
        }

        // The message view and buttons exist only once the dialog is shown, so link handling and
        // colours are applied after show. LinkMovementMethod makes the linkified spans respond to
        // taps.
        AlertDialog alertDialog = builder.show();
        ((TextView) Objects.requireNonNull(alertDialog.findViewById(android.R.id.message)))
                .setMovementMethod(LinkMovementMethod.getInstance());

        final Button b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        b.setTextColor(ContextCompat.getColor(context, isTvMode ? R.color.text_light : R.color.primary_text));

        final Button p = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        p.setTextColor(ContextCompat.getColor(context, R.color.primary_light));

        // Replacing the positive button's listener after show bypasses the dialog's own
        // dismiss-on-click. A non-cancelable dialog therefore stays open until yesCallback, which
        // receives the dialog, dismisses it. With no callback, the default handler still closes
        // it.
        if (!isCancelable && yesCallback != null) {
            p.setOnClickListener(v -> {
                yesCallback.run(alertDialog);
            });
        }
    }

    /**
     * Shorthand with OK and Cancel labels and no cancel callback.
     */
    public static void displayConfirmDialog(@NonNull Context context, @Nullable String title, @NonNull String message,
                                            boolean isCancelable, Callback<AlertDialog> onYesGo) {
        displayConfirmDialog(context, title, message, isCancelable, onYesGo, null);
    }

    public static void displayConfirmDialog(@NonNull Context context, @Nullable String title, @NonNull String message,
                                            boolean isCancelable,
                                            Callback<AlertDialog> onYesGo,
                                            Callback<Void> onNoGo) {
        displayConfirmDialog(context, title, message, isCancelable, R.string.ok, R.string.cancel, onYesGo, onNoGo);
    }

    /**
     * Shows a non-cancelable notice with no title and no negative button. The int argument becomes
     * the positive button's label, and that button just closes the dialog because no callback is
     * given.
     */
    public static void displayMessageDialog(@NonNull Context context, @NonNull String message, int title) {
        displayConfirmDialog(context, null, message, false, title, -1, null, null);
    }

    /**
     * On TV devices only a long toast shows the message. Elsewhere a cancelable dialog offers FAQ
     * and contact us. FAQ opens the remote website's /faq page in a browser, or shows a toast when
     * no browser exists; contact us opens FeedbackActivity.
     */
    public static void displaySupportDialog(@NonNull Context context, @NonNull String videoTitle) {
        final String message = context.getString(R.string.support_message, videoTitle);
        if (AppUtils.isTvDevices(context)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }

        AppUtils.displayConfirmDialog(context, "Oops", message, true,
                R.string.faq,
                R.string.contact_us,
                dialog -> {
                    Uri uri = Uri.parse(RemoteConfig.getWebsiteLink() + "/faq");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    } else {
                        Toast.makeText(context, context.getString(R.string.no_browser_message), Toast.LENGTH_SHORT).show();
                    }
                },
                v -> {
                    Intent intent = new Intent(context, FeedbackActivity.class);
                    context.startActivity(intent);
                });
    }

    /**
     * Explicit intent into the player's cast activity. As with the info and offline intents below,
     * a missing appId or class key yields an empty name through optString.
     */
    public static Intent externalCastIntent(JSONObject config) {
        final String packageId = config.optString("appId");
        final String castClass = config.optString("cast_class");

        Intent intent = new Intent();
        intent.setClassName(packageId, castClass);
        return intent;
    }

    public static Intent externalInfoIntent(JSONObject config) {
        final String packageId = config.optString("appId");
        final String infoClass = config.optString("info_class");

        Intent intent = new Intent();
        intent.setClassName(packageId, infoClass);
        return intent;
    }

    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static Intent externalOfflineIntent(JSONObject config) {
        final String packageId = config.optString("appId");
        final String offlineClass = config.optString("offline_class");

        Intent intent = new Intent();
        intent.setClassName(packageId, offlineClass);
        return intent;
    }

    /**
     * Builds the explicit play intent from appId plus class_tv or class. getExtPlayerVersionStatus
     * resolves the non-TV form of this intent to decide whether the player exists.
     */
    @NonNull
    public static Intent externalPlayIntent(@NonNull JSONObject config, boolean isTvModeApp) {
        final String appId = config.optString("appId");
        final String playingClass = config.optString(isTvModeApp ? "class_tv" : "class");

        Intent intent = new Intent();
        intent.setClassName(appId, playingClass);
        return intent;
    }

    /**
     * Formats bytes in 1024-based units, taking floor(log1024(size)) as the unit index. 1536 gives
     * index 1 and 1536/1024 = 1.5, so the result is "1.5 KB"; 1000 stays "1,000 B". Zero and
     * negative sizes give "0" with no unit.
     */
    public static String formatSize(long size) {
        if (size <= 0) {
            return "0";
        }

        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(
                size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Free bytes of the primary external storage, computed as available blocks times block size.
     * Both values are held as long before multiplying, so large volumes do not overflow int.
     * Returns 0 when the storage is not mounted.
     */
    public static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Same computation, using the total block count instead of the available one.
     */
    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Creates any missing parent folders and the file, then overwrites the file with content,
     * since FileWriter opens without append. try-with-resources closes the writer even if writing
     * throws.
     */
    static void writeTextFile(@NonNull String filePath,
                              @NonNull String content) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs(); // Create new folder.
            }
            file.createNewFile(); // Create new file.
        }

        try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write(content);
            fileWriter.flush();
        }
    }

    /**
     * Treats a non-TV device that has both USB host and Ethernet features as a set-top box.
     */
    public static boolean isAndroidBox(@NonNull Context context) {
        return !isAndroidTV(context)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_ETHERNET);
    }

    /**
     * Checks if the device is an Android TV.
     *
     * @return true if the device is Android TV, otherwise false.
     */
    public static boolean isAndroidTV(@NonNull Context context) {
        // The UI mode type reports TELEVISION on TV devices; a missing service counts as not TV.
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isExtPlayerInstalled(@NonNull Context context, @NonNull JSONObject config) {
        return getExtPlayerVersionStatus(context, config) == EXT_PLAYER_INSTALLED;
    }

    /**
     * Play Store counts as present when any activity in its package resolves; any exception from
     * the lookup counts as absent.
     */
    public static boolean isGooglePlayInstalled(@NonNull Context context) {
        boolean found = true;
        try {
            Intent intent = new Intent().setPackage("com.android.vending");
            if (context.getPackageManager().resolveActivity(intent, 0) == null) {
                found = false;
            }
        } catch (Exception e) {
            found = false;
        }
        return found;
    }

    /**
     * No active network, or one that is not connected, gives false.
     */
    public static boolean isNetworkAvailable(@NonNull Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Whether the device is an Android TV or the TV mode preference is on.
     */
    public static boolean isTvDevices(Context context) {
        return isAndroidTV(context) || isTvMode(context);
    }

    /**
     * Reads the TV_MODE boolean from the default shared preferences, and false when it was never
     * set.
     */
    public static boolean isTvMode(@NonNull Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(TV_MODE, false);
    }

    /**
     * Reads the category column from the cursor's current position to its end without rewinding,
     * so callers must position the cursor first. Categories named in the remote order come first,
     * in that order and only if present; the rest follow in cursor order without duplicates. Order
     * [B, A, X] with rows [A, C, B, C] gives [B, A, C].
     */
    @NonNull
    public static List<String> orderedCategoryList(Cursor data) {
        final List<String> orderMap = RemoteConfig.getCategoryOrder();
        final List<String> returnList = new ArrayList<>();
        final List<String> inputList = new ArrayList<>();
        final int columnIndex = data.getColumnIndex("category");

        while (!data.isAfterLast()) {
            inputList.add(data.getString(columnIndex));
            data.moveToNext();
        }

        for (String category : orderMap) {
            category = category.trim();
            if (!inputList.contains(category)) {
                continue;
            }

            returnList.add(category);
        }

        for (String category : inputList) {
            category = category.trim();
            if (!returnList.contains(category)) {
                returnList.add(category);
            }
        }

        return returnList;
    }

    /**
     * Returns null when the file does not exist. Otherwise it reads one char at a time through a
     * buffered reader using the default charset; closing the buffered reader also closes the
     * FileReader.
     */
    public static String readTextFile(String filePath) throws IOException {
        String content = null;

        File file = new File(filePath);
        if (file.exists()) {
            FileReader fileReader = new FileReader(file);
            try (BufferedReader bufReader = new BufferedReader(fileReader)) {
                StringBuilder sb = new StringBuilder();

                int c;
                while ((c = bufReader.read()) != -1) {
                    sb.append((char) c);
                }
                content = sb.toString();
            }
        }
        return content;
    }

    /**
     * Returns false both when the file is absent and when deletion fails.
     */
    public static boolean removeFile(@NonNull String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            return file.delete();
        }
        return false;
    }

    /**
     * NO_NOTIFICATION marks callers that have nothing to cancel, so no system service is fetched
     * for them.
     */
    public static void removeNotification(@NonNull Context context, int notificationId) {
        if (notificationId == NO_NOTIFICATION) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * First sends the link to the Play Store app. If starting that throws, for example because the
     * store is absent, it retries with a plain VIEW intent so any handler such as a browser can
     * open the link; that second attempt has no catch.
     */
    public static void requestInstallApp(@NonNull Context context, @NonNull String url) {
        final Uri playStore = Uri.parse(url);
        try {
            final Intent playStoreIntent = new Intent(Intent.ACTION_VIEW);
            playStoreIntent.setData(playStore);
            playStoreIntent.setPackage("com.android.vending");
            context.startActivity(playStoreIntent);
        } catch (Exception e) {
            final Intent browsingIntent = new Intent(Intent.ACTION_VIEW);
            browsingIntent.setData(playStore);
            context.startActivity(browsingIntent);
        }
    }

    // Check the permission of app to access disk
    public static boolean requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Below API 23 the compat call is used, since Activity.requestPermissions exists only
            // from API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            } else {
                activity.requestPermissions(permissions, requestCode);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Method for restart app.
     *
     * @param context the context of an activity.
     */
    public static void restartApp(@NonNull Context context) {
        Intent intent;
        // TV devices launch through the leanback launcher entry. requireNonNull throws if the
        // package declares no matching launch activity, and the resulting intent is started with
        // CLEAR_TASK added.
        if (AppUtils.isTvDevices(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }

        Objects.requireNonNull(intent);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
