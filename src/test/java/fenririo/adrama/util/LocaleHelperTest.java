/*
 * Checks that switching the app language with LocaleHelper changes both the UI strings and the
 * language sent to the API. Each probe builds its state fresh: languageTitle creates a new
 * SettingsActivity and reads the "language" preference title, and languageSent issues a
 * GetEpisodes request and reads the "l" query value the stub server recorded. English is expected
 * first; after setLocale with "zh", the title, isChinese and the request must all follow.
 */
package fenririo.adrama.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fenririo.adrama.TestSupport;
import fenririo.adrama.mobile.ui.SettingsActivity;
import fenririo.adrama.service.ApiService;

import android.app.Activity;

import androidx.preference.PreferenceFragmentCompat;

import apistub.ApiStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocaleHelperTest {

    private static String languageTitle() {
        // A new activity is built on every call, so the title reflects the locale stored at that
        // moment, not one fixed by an earlier activity.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        return fragment.findPreference("language").getTitle().toString();
    }

    private static String languageSent(ApiStubServer server, Activity activity) {
        // The one-element array lets the lambda store the reply; null means no reply yet, which is
        // the condition waitFor polls on.
        Integer[] episodes = {null};
        ApiService.getEpisodes(activity, "hl2023", n -> episodes[0] = n);
        TestSupport.waitFor(() -> episodes[0] != null);
        return server.lastQuery("GetEpisodes").get("l");
    }

    @Test
    public void languageSettingSwitchesUiAndApiLanguage() {
        ApiStubServer server = TestSupport.server();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.loadCatalogue(activity);
        assertEquals("Language", languageTitle());
        assertFalse(LocaleHelper.isChinese(activity));
        assertEquals("en", languageSent(server, activity));

        // setLocale hands back a context whose resources already read "語言"; isChinese on the
        // original activity then turning true shows the choice is kept beyond that returned
        // context.
        assertEquals("語言", LocaleHelper.setLocale(activity, "zh").getString(fenririo.adrama.R.string.language));
        assertTrue(LocaleHelper.isChinese(activity));
        assertEquals("語言", languageTitle());
        assertEquals("zh", languageSent(server, activity));
    }
}
