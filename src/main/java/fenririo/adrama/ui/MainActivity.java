/*
 * Home activity that inflates the main layout and, on creation, checks Google services, subscribes
 * to the FCM topic, initializes remote config and runs an update check.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.FetchVideoService;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.UpdateHelper;

import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;

public class MainActivity extends LeanbackActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        AppUtils.checkGoogleService(this, true);

        FirebaseMessaging.getInstance().subscribeToTopic("FCM");
        RemoteConfig.init(this, null);
        UpdateHelper.checkUpdate(this, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, not only on first launch.
        FetchVideoService.updateData(this);
    }
}
