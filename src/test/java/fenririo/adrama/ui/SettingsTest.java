/*
 * Robolectric tests of the settings screen and of the server chooser. Each test builds the
 * activity, digs the preference screen out of its nested fragment, clicks preferences, and answers
 * the AlertDialog that follows through press. press idles the main looper so the button's handler
 * has run before the next assertion. What an answer stored is read straight from default shared
 * preferences, and what it launched is read from the activity shadow.
 */
package fenririo.adrama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.mobile.ui.SplashActivity;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context app;
    /**
     * The default shared preferences the settings write to; tests read them to see what a dialog
     * answer saved.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Loads the catalogue through a separate FragmentActivity before any settings activity is
        // built.
        TestSupport.loadCatalogue(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    private static PreferenceScreen settings(Activity activity) {
        // The preference fragment is nested: it is a child of the activity's first fragment, found
        // in settings_preference_fragment_container. If the activity has no fragment yet, get(0)
        // throws.
        return ((PreferenceFragmentCompat) ((SettingsActivity) activity).getSupportFragmentManager().getFragments()
                .get(0).getChildFragmentManager().findFragmentById(R.id.settings_preference_fragment_container))
                .getPreferenceScreen();
    }

    private static AlertDialog dialog() {
        // Returns whichever dialog was shown last; the cast fails if that is not an androidx
        // AlertDialog, for example while the update check's ProgressDialog is still up.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        // Idling after the click lets work the handler posted to the main looper run before the
        // caller asserts on preferences or started activities.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // The screen from preferences_tv with tinted icons, clear history, check update and language.
    @Test
    public void settingsScreen() {
        RuntimeEnvironment.setQualifiers("+television");
        // Both the resource qualifier and the UiModeManager mode type are set to television, so
        // either way of asking sees a TV.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // A watching entry is saved first so clearing history has something to remove, and the
        // length of zero afterwards shows the clear took effect.
        VideoHelper.saveWatching(app, "hl2023", 2, 60000);
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference preference = screen.getPreference(i);
            // Only visible preferences are collected as titles, but every preference, hidden or
            // not, must carry the SRC_IN filter of R.color.icon; one with no icon would throw on
            // getColorFilter.
            if (preference.isVisible()) titles.add(preference.getTitle().toString());
            assertEquals(new PorterDuffColorFilter(app.getColor(R.color.icon), PorterDuff.Mode.SRC_IN),
                    preference.getIcon().getColorFilter());
        }
        assertEquals(List.of("High quality", "Newest episode first", "English subtitles", "Language",
                "Check for updates", "Clear watching history"), titles);
        assertEquals("Current version: 6.1.5", screen.findPreference("checkUpdate").getSummary().toString());

        screen.findPreference("clearHistory").performClick();
        assertEquals("Clear the whole watching history?", message(dialog()));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, VideoHelper.getWatching(app).length());

        screen.findPreference("checkUpdate").performClick();
        // The update check first shows a ProgressDialog; the stub server's answer replaces it with
        // an AlertDialog, which waitFor polls for before the message is read.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(message(dialog()).startsWith("Version 6.2.0 is available"));
        // The stub server records the last GetUpdate query, so the v parameter the app sent can be
        // checked.
        assertEquals("32", TestSupport.server().lastQuery("GetUpdate").get("v"));
        press(AlertDialog.BUTTON_NEGATIVE);

        // Choosing a language asks to restart; only then is it stored and the app relaunched.
        screen.findPreference("language").performClick();
        // Idling lets the click's work finish; the container's first child is then taken as a
        // ListView and its item at position 1 is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.settings_preference_fragment_container))
                .getChildAt(0);
        list.performItemClick(null, 1, 1);
        assertEquals("The app restarts to apply this change.", message(dialog()));
        // Before the restart is confirmed the stored language still reads as the default "en".
        // Only the positive button writes "zh" and starts SplashActivity with
        // FLAG_ACTIVITY_CLEAR_TASK, so the old task's activities are cleared.
        assertEquals("en", prefs.getString("language", "en"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("zh", prefs.getString("language", "en"));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    // Recreated from saved state (e.g. a configuration change), the screen is set up again.
    @Test
    public void settingsAfterRecreate() {
        // recreate() destroys the activity and rebuilds it from saved state. The tvMode icon is
        // checked for the tint to show the rebuilt screen was set up too.
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.icon), PorterDuff.Mode.SRC_IN),
                settings(activity).findPreference("tvMode").getIcon().getColorFilter());
    }

    // TV mode shows only on an Android box; declining the restart flips the switch back.
    @Test
    public void tvModeOnAndroidBox() {
        // USB host together with Ethernet is the device this test sets up as an Android box; with
        // both features present the tvMode switch is visible.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_ETHERNET, true);
        Activity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchPreference tvMode = settings(activity).findPreference("tvMode");
        assertTrue(tvMode.isVisible());
        // The click checks the switch at once and asks to restart. The negative answer unchecks it
        // and leaves the stored value false; the positive answer stores true and starts
        // SplashActivity.
        tvMode.performClick();
        assertTrue(tvMode.isChecked());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(tvMode.isChecked());
        assertFalse(prefs.getBoolean("tvMode", false));

        tvMode.performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("tvMode", false));
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // One action per server link and Cancel; a link opens in a browser, or a toast says none can.
    @Test
    public void chooseServer() {
        String[] links = {"http://localhost:1/a", "http://localhost:1/b"};
        // The servers extra is JSON array text built from the two links; each link becomes one
        // numbered action, followed by Cancel.
        Intent intent = new Intent(app, ChooseServerActivity.class)
                .putExtra("servers", "[\"" + links[0] + "\",\"" + links[1] + "\"]");
        ChooseServerActivity activity = Robolectric.buildActivity(ChooseServerActivity.class, intent).setup().get();
        GuidedStepSupportFragment fragment = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(
                activity.getSupportFragmentManager());
        assertEquals("Choose a server", fragment.getGuidanceStylist().getTitleView().getText().toString());
        List<String> titles = new ArrayList<>();
        for (GuidedAction action : fragment.getActions()) titles.add(action.getTitle().toString());
        assertEquals(List.of("Link 1", "Link 2", "Cancel"), titles);

        // Action 1 is "Link 2". While no activity resolves an http VIEW intent the click only
        // toasts; once a browser with a matching filter is registered, the same click starts
        // ACTION_VIEW on links[1].
        fragment.onGuidedActionClicked(fragment.getActions().get(1));
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());

        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        fragment.onGuidedActionClicked(fragment.getActions().get(1));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + links[1], open.getAction() + " " + open.getDataString());

        assertFalse(activity.isFinishing());
        // Action 2 is Cancel, which finishes the chooser.
        fragment.onGuidedActionClicked(fragment.getActions().get(2));
        assertTrue(activity.isFinishing());
    }
}
