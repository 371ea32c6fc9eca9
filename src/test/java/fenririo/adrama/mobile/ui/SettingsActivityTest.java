/*
 * Tests SettingsFragment, which SettingsActivity hosts in android.R.id.content. Settings that need
 * confirmation open an AlertDialog. press clicks a button on the latest dialog and then idles the
 * main looper, so the work the click posts has run before any assertion. A change takes effect
 * only after the positive button, and language and TV-mode changes restart the app through an
 * intent the shadow activity records.
 */
package fenririo.adrama.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.mobile.fragment.SettingsFragment;
import fenririo.adrama.util.VideoHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsFragment open() {
        SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void languageAndClearHistoryAfterConfirm() {
        SettingsFragment f = open();
        assertEquals("Current version: 6.1.5", f.findPreference("checkUpdate").getSummary().toString());
        // The TV-mode switch is absent on the default device; the second test adds USB host and
        // Ethernet features to make it appear.
        assertNull(f.findPreference("tvMode"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(f.requireContext());

        ListPreference language = f.findPreference("language");
        assertEquals("English", language.getSummary().toString());
        // The change listener returns false, so nothing is stored yet. Only the positive button
        // writes "zh" and then restarts into SplashActivity with FLAG_ACTIVITY_CLEAR_TASK set.
        assertFalse(language.callChangeListener("zh"));
        assertEquals("en", prefs.getString("language", "en"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("zh", prefs.getString("language", "en"));
        Intent restart = shadowOf(f.requireActivity()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Episode 2 at 60000 is saved first, so the negative button can be seen to keep the
        // history; after the positive button WATCHING_LIST holds only "{}".
        VideoHelper.saveWatching(f.requireContext(), "hl2023", 2, 60000);
        f.findPreference("clearHistory").performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, VideoHelper.getCurrentEpisode(f.requireContext(), "hl2023"));
        f.findPreference("clearHistory").performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("{}", prefs.getString("WATCHING_LIST", null));
    }

    @Test
    public void tvModeOnAndroidBoxTakesEffectAfterRestart() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_ETHERNET, true);
        SettingsFragment f = open();
        SwitchPreferenceCompat tvMode = f.findPreference("tvMode");
        // The switch flips as soon as it is clicked, before the dialog; the negative button
        // reverts it and starts no restart.
        tvMode.performClick();
        assertTrue(tvMode.isChecked());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(tvMode.isChecked());
        assertNull(shadowOf(f.requireActivity()).getNextStartedActivity());

        tvMode.performClick();
        // Positive stores true and restarts through an intent in the leanback launcher category.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(f.requireContext()).getBoolean("tvMode", false));
        Intent restart = shadowOf(f.requireActivity()).getNextStartedActivity();
        assertTrue(restart.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));

        tvMode.performClick();
        assertFalse(tvMode.isChecked());
        press(AlertDialog.BUTTON_POSITIVE);
        // The default of true in this read can only yield false if false was actually stored.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(f.requireContext()).getBoolean("tvMode", true));
    }
}
