/*
 * Tests how SplashActivity routes a launch. start builds it with the package's launcher intent,
 * and launch waits for the first screen it opens and returns that screen's class name. Normally
 * the phone MainActivity opens, once the catalogue is in the table. The leanback
 * fenririo.adrama.ui.MainActivity opens when tvMode is set or the device is a television, and
 * nothing opens when the server cannot be reached. setUp starts the shared server and grants
 * WRITE_EXTERNAL_STORAGE before any splash starts.
 */
package fenririo.adrama.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.data.VideoContract;

import android.Manifest;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import apistub.ApiStubServer;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private SplashActivity start() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Launches the splash and returns the class name of the screen it opens. */
    private String launch() {
        SplashActivity splash = start();
        // peekNextStartedActivity leaves the intent in place, so the getNextStartedActivity call
        // after the wait still finds it.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherOpensPhoneMainAfterCatalogueLoadedAndSeedsHighQualityOnce() {
        assertEquals(MainActivity.class.getName(), launch());
        Cursor cursor = app.getContentResolver().query(VideoContract.VideoEntry.CONTENT_URI, null, null, null, null);
        // All 12 catalogue rows are in the table by the time the main screen opens.
        assertEquals(12, cursor.getCount());
        cursor.close();
        assertTrue(prefs.getBoolean("highQuality", false));

        // After highQuality is turned off, a second launch leaves it off, so the true value is
        // only seeded once.
        prefs.edit().putBoolean("highQuality", false).commit();
        assertEquals(MainActivity.class.getName(), launch());
        assertFalse(prefs.getBoolean("highQuality", true));
    }

    @Test
    public void tvModeOrTelevisionOpensLeanbackMain() {
        prefs.edit().putBoolean("tvMode", true).commit();
        assertEquals(fenririo.adrama.ui.MainActivity.class.getName(), launch());

        prefs.edit().putBoolean("tvMode", false).commit();
        // Both the resource qualifier and the UiModeManager report television, so the route is
        // taken with tvMode off.
        RuntimeEnvironment.setQualifiers("+television");
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(fenririo.adrama.ui.MainActivity.class.getName(), launch());
    }

    @Test
    public void unreachableServerShowsInitializeError() throws Exception {
        // Port 0 picks a free port. The config activated here comes from a server that is then
        // stopped, so the splash meets an unreachable server while that config stays active.
        ApiStubServer gone = ApiStubServer.start(0);
        System.setProperty("remoteconfig.url", gone.configUrl());
        Task<Boolean> fetched = FirebaseRemoteConfig.getInstance().fetchAndActivate();
        TestSupport.waitFor(fetched::isComplete);
        gone.stop();
        try {
            SplashActivity splash = start();
            String error = app.getString(R.string.message_initialize_error);
            // String.valueOf turns a missing toast into "null" instead of throwing, so the wait
            // keeps polling until the error toast appears.
            TestSupport.waitFor(() -> error.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertNull(shadowOf(splash).getNextStartedActivity());
        } finally {
            // The finally block reactivates the shared server's config, so later tests never start
            // from the stopped server's settings.
            System.setProperty("remoteconfig.url", TestSupport.server().configUrl());
            Task<Boolean> back = FirebaseRemoteConfig.getInstance().fetchAndActivate();
            TestSupport.waitFor(back::isComplete);
        }
    }
}
