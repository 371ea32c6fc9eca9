/*
 * Startup screen. On an Android box, it first asks once whether to use TV mode and restarts the
 * app with the answer. It then seeds a quality preference, gets storage permission, loads the
 * remote config, fetches the video data and finally opens the main screen. The steps are chained
 * by callbacks: an immediate grant or a granted permission result leads to startDataLoad, then
 * RemoteConfig.init, then onConfigLoaded, then FetchVideoService.initData. initData's progress
 * values drive the bar until the value 101 launches MainActivity.
 */
package fenririo.adrama.mobile.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.FetchVideoService;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.LocaleHelper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

public class SplashActivity extends AppCompatActivity {

    /**
     * This request code is matched against the one returned in onRequestPermissionsResult.
     */
    private final int requestCode = 1;
    private ProgressBar progressBar;

    @Override
    protected void attachBaseContext(Context base) {
        Context context = LocaleHelper.onAttach(base);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Toast.makeText(this, new String(Base64.decode("IEZSRUUgTU9WSUUgQVBQIE9OIE1PRERST0lELkNP", 0)), Toast.LENGTH_LONG).show();
        Toast.makeText(this, new String(Base64.decode("IEZSRUUgTU9WSUUgQVBQIE9OIE1PRERST0lELkNP", 0)), Toast.LENGTH_LONG).show();
        Toast.makeText(this, new String(Base64.decode("IEZSRUUgTU9WSUUgQVBQIE9OIE1PRERST0lELkNP", 0)), Toast.LENGTH_LONG).show();
        super.onCreate(savedInstanceState);

        // When the TV mode dialog is shown, onCreate returns before setContentView and the
        // dialog's handlers restart the app. Once tvMode is stored, startup continues normally.
        if (AppUtils.isAndroidBox(this)) {
            // Show dialog
            if (showTvModeDialogIfNeeded()) return;
        }

        setContentView(R.layout._mobile_activity_splash);
        progressBar = findViewById(R.id.progressBar);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // hasHighQuality records that the default has been written once, so a user who later sets
        // highQuality to false is not overridden.
        if (!preferences.getBoolean("hasHighQuality", false)) {
            preferences
                    .edit()
                    .putBoolean("highQuality", true)
                    .apply();
            preferences
                    .edit()
                    .putBoolean("hasHighQuality", true)
                    .apply();
        }

        // startDataLoad runs here when requestPermissions returns true. Otherwise
        // onRequestPermissionsResult decides whether to load or finish.
        if (AppUtils.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode)) {
            startDataLoad();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Approval needs this activity's request code and a granted first result. An empty result
        // array counts as denied and the activity finishes.
        boolean permissionsApproved = requestCode == this.requestCode
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (permissionsApproved) {
            startDataLoad();
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels the data fetch requests tagged with this name when the screen stops.
        com.androidnetworking.AndroidNetworking.cancel("fenririo.adrama.FETCH_DATA");
    }

    private void startDataLoad() {
        // The bar starts at 5, the lower bound that onFetchProgress will move it above.
        progressBar.setProgress(5);
        RemoteConfig.init(this, this::onConfigLoaded);
    }

    private boolean showTvModeDialogIfNeeded() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The dialog appears only when no answer is stored yet; a stored true or false skips it.
        if (!preferences.contains("tvMode")) {
            // The editor is created here and committed by whichever dialog handler fires.
            SharedPreferences.Editor editor = preferences.edit();
            AppUtils
                    .displayConfirmDialog(
                            this,
                            getString(R.string.detect_tv_box),
                            getString(R.string.detect_tv_box_description),
                            true,
                            dialog -> onTvModeSelected(editor, dialog),
                            decline -> onTvModeDeclined(editor, decline)
                    );
            return true;
        }
        return false;
    }

    private void onFetchProgress(Integer progress) {
        // -1 shows an error toast and does not launch anything. 101 fills the bar and opens the
        // main screen after 800 ms. Only values from 6 to 94 move the bar, so 50 sets it to 50
        // while 97 or 3 leave it unchanged.
        if (progress == -1) {
            Toast.makeText(
                    this,
                    getString(R.string.message_initialize_error),
                    Toast.LENGTH_SHORT
            ).show();
        } else if (progress == 101) {
            progressBar.setProgress(100);
            new Handler().postDelayed(this::launchMainActivity, 800);
        } else if (progress > 5 && progress < 95) {
            progressBar.setProgress(progress);
        }
    }

    private void onConfigLoaded(Boolean result) {
        // The result is not checked, so the video data fetch starts whether or not the config
        // loaded.
        FetchVideoService.initData(this, this::onFetchProgress);
    }

    private void onTvModeSelected(
            SharedPreferences.Editor editor,
            androidx.appcompat.app.AlertDialog dialog
    ) {
        editor.putBoolean("tvMode", true);
        editor.apply();

        // The app is restarted so the chosen mode applies from the next launch.
        AppUtils.restartApp(this);
    }

    private void onTvModeDeclined(
            SharedPreferences.Editor editor,
            Void x
    ) {
        editor.putBoolean("tvMode", false);
        editor.apply();

        AppUtils.restartApp(this);
    }

    private void launchMainActivity() {
        Intent intent;
        // TV devices on API 23 or later open the MainActivity from the fenririo.adrama.ui package;
        // everything else opens this package's MainActivity.
        if (AppUtils.isTvDevices(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent = new Intent(this, fenririo.adrama.ui.MainActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        startActivity(intent);
        // finish removes the splash screen from the back stack.
        finish();
    }
}
