/*
 * Checks the Cast setup the app declares: the options provider named in the manifest meta-data,
 * the receiver and controller that provider configures, and the theme of the expanded controller.
 * A second test shows that when CastContext cannot be created, MainActivity still starts and warns
 * the user in a dialog.
 */
package fenririo.adrama.mobile.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.mobile.ui.MainActivity;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.dynamite.DynamiteModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Host absent: no Google Play services (so no Cast framework module) and no Cast device here.
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void optionsProviderNamedInManifestConfiguresReceiverAndController() throws Exception {
        PackageManager pm = app.getPackageManager();
        String name = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData
                .getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
        // The provider is built by reflection from the class name in the manifest, as the Cast
        // framework finds it, so it needs a no-argument constructor.
        OptionsProvider provider =
                (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
        CastOptions options = provider.getCastOptions(app);
        assertEquals("CC1AD845", options.getReceiverApplicationId());
        assertTrue(options.getStopReceiverApplicationWhenEndingSession());
        CastMediaOptions media = options.getCastMediaOptions();
        // Both the expanded controller and the media notification open ExpandedController.
        assertEquals(ExpandedController.class.getName(), media.getExpandedControllerActivityClassName());
        assertEquals(ExpandedController.class.getName(),
                media.getNotificationOptions().getTargetActivityClassName());
        assertNull(provider.getAdditionalSessionProviders(app));
        // The theme is read from the manifest entry for ExpandedController.
        assertEquals(R.style.AppTheme_Cast,
                pm.getActivityInfo(new ComponentName(app, ExpandedController.class), 0).theme);
    }

    @Test
    public void withoutPlayServicesCastStopsAtTheFrameworkAndMainScreenRuns() {
        try {
            // getSharedInstance must throw here; reaching fail() would mean Cast started without
            // its framework module.
            CastContext.getSharedInstance(app);
            fail();
        } catch (RuntimeException e) {
            // The options provider was read; then the framework module of Play services is missing.
            Throwable cause = e;
            // Walks the cause chain to the DynamiteModule.LoadingException; if there is none, the
            // chain ends in null and getCause throws, failing the test, so the loop doubles as the
            // assertion.
            while (!(cause instanceof DynamiteModule.LoadingException)) {
                cause = cause.getCause();
            }
        }
        TestSupport.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // settle(500) lets pending work run before the shown dialogs are inspected.
        TestSupport.settle(500);
        // The main screen runs on without Cast, telling the user that Play services are missing.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) instanceof TextView
                && ((TextView) d.findViewById(android.R.id.message)).getText().toString()
                        .contains("Google Play services")));
        // The activity is not finishing, so the failed Cast start did not close the main screen.
        assertFalse(main.isFinishing());
    }
}
