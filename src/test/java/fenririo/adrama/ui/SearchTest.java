/*
 * Robolectric tests of the search screen, each run over the catalogue loaded in setUp. A test
 * builds a SearchActivity and then drives it in one of two ways: it types into the leanback search
 * editor, or it answers the speech-recognizer request the activity started for result. It then
 * reads back the single results row as a "header:titles," string. type hands off to row, which
 * waits for the row of the exact query before reading it. speak delivers the recognizer's answer
 * between pause and resume.
 */
package fenririo.adrama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.model.Video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.speech.RecognizerIntent;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The catalogue is loaded through a separate FragmentActivity before any SearchActivity
        // exists, so the searches below have titles to match.
        TestSupport.loadCatalogue(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    private static SearchFragment search(SearchActivity activity) {
        // The fragment is looked up by its layout id on each call instead of being kept, so a
        // restarted activity still yields its current fragment; the cast fails if that id holds
        // another fragment type.
        return (SearchFragment) activity.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    /** Types into the search bar and returns the results row as "header:titles". */
    private static String type(SearchActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.lb_search_text_editor)).setText(text);
        return row(search(activity), text);
    }

    private static String row(SearchFragment fragment, String query) {
        // Results arrive asynchronously, so right after a new query the adapter may still hold the
        // previous row; waiting for one row whose header quotes this query rules that out. Typing
        // "tea" after "ferry" waits for \"tea\" and yields Results for "tea":The Tea House Heir,
        // where every title ends with a comma and a no-results row ends at the colon.
        ObjectAdapter results = fragment.getResultsAdapter();
        TestSupport.waitFor(() -> results.size() == 1
                && ((ListRow) results.get(0)).getHeaderItem().getName().contains("\"" + query + "\""));
        ListRow row = (ListRow) results.get(0);
        StringBuilder line = new StringBuilder(row.getHeaderItem().getName()).append(':');
        for (int i = 0; i < row.getAdapter().size(); i++) {
            line.append(((Video) row.getAdapter().get(i)).getEnglishTitle()).append(',');
        }
        return line.toString();
    }

    // Typed text gives a results row or a no-results row; the search key starts the voice
    // recognizer, whose answer is searched; with results it opens a new search screen.
    @Test
    public void resultsNoResultsAndVoice() {
        // The microphone is not granted (Robolectric's package manager grants all the app requests).
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The permission has to be dropped before buildActivity, so the activity sees the edited
        // package info from its first start.
        info.requestedPermissions = Arrays.stream(info.requestedPermissions)
                .filter(p -> !p.equals(Manifest.permission.RECORD_AUDIO)).toArray(String[]::new);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = controller.get();
        SearchFragment fragment = search(activity);
        // The recognizer opens on arrival; it covers the screen until its answer comes back.
        speak(controller, "tea");
        // The recognized phrase is searched like typed text, so the header quotes the spoken
        // words.
        assertEquals("Results for \"tea\":The Tea House Heir,", row(fragment, "tea"));

        assertEquals("Results for \"ferry\":Midnight Ferry,", type(activity, "ferry"));
        assertTrue(fragment.hasResults());
        // onSearchRequested returns true in both states; what differs is what follows. With
        // results it starts another SearchActivity, and with none it starts the recognizer request
        // that speak then answers.
        assertTrue(activity.onSearchRequested());
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertEquals("No results for \"zzz\":", type(activity, "zzz"));
        assertFalse(fragment.hasResults());
        assertTrue(activity.onSearchRequested());
        speak(controller, "ferry");
        assertEquals("Results for \"ferry\":Midnight Ferry,", row(fragment, "ferry"));
    }

    private static void speak(ActivityController<SearchActivity> controller, String words) {
        // Waits for the request started for result, checks it is ACTION_RECOGNIZE_SPEECH, and
        // returns one phrase in EXTRA_RESULTS. Pausing before and resuming after mimics the
        // recognizer covering the screen, so the result arrives as it would on returning from
        // another activity.
        SearchActivity activity = controller.get();
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult voice = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.intent.getAction());
        controller.pause();
        ArrayList<String> spoken = new ArrayList<>();
        spoken.add(words);
        shadowOf(activity).receiveResult(voice.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, spoken));
        controller.resume();
    }

    // After several searches, leaving and coming back keeps the last results.
    @Test
    public void resultsSurviveStopAndStart() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        type(controller.get(), "ferry");
        type(controller.get(), "tea");
        // Two queries are typed before leaving; after a full pause, stop, restart and resume the
        // row must still be the last one, "tea", not "ferry".
        controller.pause().stop().restart().resume();
        assertEquals("Results for \"tea\":The Tea House Heir,", row(search(controller.get()), "tea"));
    }

    // The results keep to the chosen category.
    @Test
    public void searchKeepsToTheCategory() {
        // The category is committed before the activity is built so the search sees it from the
        // start; with "Anime" chosen, "star" finds one title and "kitchen" none.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currentCategory", "Anime").commit();
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals("Results for \"star\":Star Cadet Mei,", type(activity, "star"));
        assertEquals("No results for \"kitchen\":", type(activity, "kitchen"));
    }
}
