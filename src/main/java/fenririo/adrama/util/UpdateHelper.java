/*
 * Checks a server for a newer app version and walks the user through getting it. checkUpdate asks
 * ApiService, shows a confirm dialog, and on acceptance performUpdate either opens a store page or
 * link, or hands off to downloadApk. downloadApk streams the APK into the app's external downloads
 * folder under a progress dialog and then calls installApk to launch the system installer. The
 * byUser flag decides whether "no network" and "already latest" results are reported or silently
 * ignored. The confirm dialog is hidden during the download and shown again whenever the progress
 * dialog closes.
 */
package fenririo.adrama.util;

import fenririo.adrama.R;
import fenririo.adrama.service.ApiService;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;

import java.io.File;

public class UpdateHelper {

    /**
     * The dialog cannot be cancelled by the back key or an outside tap. The caller shows it;
     * message is a string resource id.
     */
    private static ProgressDialog createProgressDialog(final Context context, int message) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(context.getString(message));
        progress.setInverseBackgroundForced(false);
        progress.setCancelable(false);

        return progress;
    }

    /**
     * Children are deleted before their parent directory, because deleting a directory that still
     * has entries fails. Deletion stops at the first failure and returns false.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                if (!deleteRecursive(child)) return false;
            }
        }

        return fileOrDirectory.delete();
    }

    public static void checkUpdate(final Context context, final boolean byUser) {
        if (!AppUtils.isNetworkAvailable(context)) {
            if (byUser) {
                showMessage(context, context.getString(R.string.message_not_internet), R.string.dismiss_error);
            }
            return;
        }

        // The dialog is created even for automatic checks so the callback can test it, but it is
        // only shown when the user asked.
        final ProgressDialog progress = createProgressDialog(context, R.string.checking_app);

        if (byUser) {
            progress.show();
            // Runs after show(), since the button and progress views are looked up on the
            // displayed dialog; the null checks cover views that are absent.
            styleProgressDialog(context, progress);
        }

        ApiService.checkUpdate(context, byUser, update -> {
            // For automatic checks the dialog was never shown, so this only closes a manual
            // check's spinner.
            if (progress.isShowing()) progress.dismiss();

            if (update == null) {
                if (byUser) {
                    showMessage(context, context.getString(R.string.message_lastest_version), R.string.ok);
                }
                return;
            }

            // The flag passed is false only for an automatic check on an update the server marks
            // "force". The accepted dialog is passed along so downloadApk can hide it and re-show
            // it.
            AppUtils.displayConfirmDialog(context, context.getString(R.string.title_update_app), update.optString("msg"),
                    byUser || !update.optBoolean("force"),
                    dialog -> performUpdate(context, update.optInt("type"), update.optString("url"), update.optLong("bytes"), dialog));
        });
    }

    private static void downloadApk(final Context context, Uri url, final long fileSize, String dir, final AlertDialog currentDialog) {
        File file = new File(dir, "aDrama.apk");

        // Any earlier copy of aDrama.apk is removed before downloading to the same name.
        if (file.exists()) {
            deleteRecursive(file);
        }

        final ProgressDialog progress = createProgressDialog(context, R.string.please_wait);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null format hides the "current/max" counter, so only the percentage is shown.
        progress.setProgressNumberFormat(null);
        progress.setProgress(0);
        // Cancels by the same tag given to the request below; dismissing also fires the dismiss
        // listener.
        progress.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> {
            AndroidNetworking.cancel("DOWNLOAD_NEW_APK");
            dialog.dismiss();
        });
        // Every way the progress dialog closes (cancel, error or completion) brings the hidden
        // confirm dialog back.
        progress.setOnDismissListener(dialog -> {
            if (currentDialog != null) currentDialog.show();
        });

        // Example: with totalBytes -1 and a server size of 2,000,000, 500,000 downloaded bytes
        // give 500,000*100/2,000,000 = 25 percent.
        AndroidNetworking.download(url.toString(), dir, "aDrama.apk").setPriority(Priority.IMMEDIATE)
                .setTag("DOWNLOAD_NEW_APK").build()
                .setDownloadProgressListener((bytesDownloaded, totalBytes) -> {
                    // fall back to the size reported by the server when the total is unknown
                    int percent = (int) (bytesDownloaded * 100 / (totalBytes > 0 || fileSize <= 0 ? totalBytes : fileSize));

                    progress.setProgress(percent);
                }).startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                progress.dismiss();
                installApk(context);
            }

            @Override
            public void onError(ANError error) {
                progress.dismiss();
                Toast.makeText(context, context.getString(R.string.message_download_error), Toast.LENGTH_SHORT).show();
            }
        });

        // hide() rather than dismiss() keeps the same confirm dialog so the dismiss listener can
        // show it again.
        if (currentDialog != null) currentDialog.hide();
        progress.show();
        styleProgressDialog(context, progress);
    }

    // 1: Play Store package id, 2: link opened in a browser, otherwise: direct APK download
    private static void performUpdate(final Context context, int updateType, String url, final long fileSize,
                                       final AlertDialog currentDialog) {
        Intent install;

        // For type 1, url holds a package id. The market scheme is tried first, and the web store
        // page is used when no app handles it.
        switch (updateType) {
            case 1:
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + url)));
                } catch (ActivityNotFoundException anfe) {
                    install = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + url));
                    context.startActivity(install);
                }
                break;
            case 2:
                install = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(install);
                break;
            // Type 0 and any unknown type download into the app-specific external Downloads
            // folder.
            case 0:
            default:
                File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                downloadApk(context, Uri.parse(url), fileSize, dir.getPath(), currentDialog);
                break;
        }
    }

    private static void installApk(Context context) {
        File path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + "aDrama.apk");
        Uri fileUrl;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            fileUrl = FileProvider.getUriForFile(context, "fenririo.adrama.provider", path);
        } else {
            fileUrl = Uri.fromFile(path);
        }

        Intent install = new Intent();
        install.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start from a non-Activity context.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        install.setDataAndType(fileUrl, "application/vnd.android.package-archive");

        context.startActivity(install);
    }

    /**
     * On TV devices a long toast replaces the dialog, and btnCaption goes unused.
     */
    private static void showMessage(final Context context, String message, int btnCaption) {
        if (AppUtils.isTvDevices(context)) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } else {
            AppUtils.displayMessageDialog(context, message, btnCaption);
        }
    }

    /**
     * Recolors the cancel button and the indeterminate spinner. Each is skipped when the dialog
     * has no such view.
     */
    private static void styleProgressDialog(Context context, ProgressDialog progress) {
        Button btnCancel = progress.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btnCancel != null) {
            btnCancel.setTextColor(ContextCompat.getColor(context, R.color.text_light));
        }

        ProgressBar spinner = progress.findViewById(android.R.id.progress);
        if (spinner != null) {
            spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.primary_light), PorterDuff.Mode.SRC_IN);
        }
    }
}
