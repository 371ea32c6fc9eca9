/*
 * Robolectric tests for the details screen, the episode grid and their handoff to the player, run
 * in a television configuration against the catalogue and the local server from TestSupport.
 * video(key) reads a Video back from the content provider, and it goes in as the "video" extra;
 * screens are driven by clicking views found through their visible text. Every playback start is
 * checked by played and assertPlayback, which compare the for-result intent with the server's
 * stream URL, key, subtitle, position and header. result then feeds a player answer back to the
 * requesting activity, exercising position saving and episode navigation.
 */
package fenririo.adrama.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.model.Video;
import fenririo.adrama.model.VideoCursorMapper;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set before any activity is built, since an activity takes its configuration when it is
        // created.
        RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television");
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        TestSupport.loadCatalogue(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    /**
     * Assumes the key exists: the result of moveToFirst is not checked. The cursor is closed by
     * try-with-resources after conversion.
     */
    private Video video(String key) {
        try (Cursor cursor = app.getContentResolver().query(VideoContract.VideoEntry.CONTENT_URI, null,
                "key = ?", new String[]{key}, null)) {
            cursor.moveToFirst();
            return (Video) new VideoCursorMapper().convert(cursor);
        }
    }

    /**
     * Ready means two rows, with four related videos in row 1, the state every details screen in
     * these tests reaches.
     */
    private VideoDetailsFragment details(Intent intent) {
        Activity activity = Robolectric.buildActivity(VideoDetailsActivity.class, intent).setup().get();
        VideoDetailsFragment fragment = (VideoDetailsFragment) ((FragmentActivity) activity)
                .getSupportFragmentManager().findFragmentById(R.id.details_fragment);
        TestSupport.waitFor(() -> fragment.getAdapter() != null && fragment.getAdapter().size() == 2
                && ((ListRow) fragment.getAdapter().get(1)).getAdapter().size() == 4);
        return fragment;
    }

    /**
     * Depth-first search for the first TextView whose text equals text character for character;
     * contentEquals also matches spanned text. Returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * False when no view has the text or performClick reports no listener, so waitFor can retry
     * until a button appears or changes its label.
     */
    private static boolean click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        return view != null && view.performClick();
    }

    /**
     * A TreeSet, so the related row is compared without regard to order.
     */
    private static TreeSet<String> titles(ObjectAdapter adapter) {
        TreeSet<String> titles = new TreeSet<>();
        for (int i = 0; i < adapter.size(); i++) titles.add(((Video) adapter.get(i)).getEnglishTitle());
        return titles;
    }

    /**
     * Expected and actual are each joined into one space-separated string, so a failure shows
     * every field at once. For hl2023, episode 3, position 0: ".ui.PlaybackActivity
     * <base>stream/hl2023/3.wav hl2023 Episode 3 0 {Referer=<base>}". A missing position prints -1
     * and the header is the map's toString.
     */
    private static void assertPlayback(Intent intent, String key, int episode, long position) {
        String base = TestSupport.server().baseUrl();
        assertEquals(String.join(" ", ".ui.PlaybackActivity", base + "stream/" + key + "/" + episode + ".wav", key,
                        "Episode " + episode, "" + position, "{Referer=" + base + "}"),
                String.join(" ", intent.getComponent().getShortClassName(), intent.getDataString(),
                        intent.getStringExtra("key"), intent.getStringExtra("subtitle"),
                        "" + intent.getLongExtra("position", -1), "" + intent.getSerializableExtra("header")));
    }

    /**
     * Waits for a start for result, consumes it, checks it and returns it, so the caller can
     * answer that same request.
     */
    private static ShadowActivity.IntentForResult played(Activity activity, String key, int episode, long position) {
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertPlayback(started.intent, key, episode, position);
        return started;
    }

    // Overview, related row, the actions favourite / episode list / go to episode.
    @Test
    public void detailsScreen() {
        VideoDetailsFragment fragment = details(new Intent(app, VideoDetailsActivity.class).putExtra("video", video("hl2023")));
        Activity activity = fragment.requireActivity();
        View root = activity.getWindow().getDecorView();
        assertNotNull(find(root, "Harbour Lights / 港灣燈火"));
        assertNotNull(find(root, "A ferry captain's daughter inherits the pier her family lost."));
        ListRow related = (ListRow) fragment.getAdapter().get(1);
        assertEquals("Related", related.getHeaderItem().getName());
        assertEquals(new TreeSet<>(List.of("Kowloon Clockmaker", "Midnight Ferry", "The Tea House Heir",
                "Typhoon Signal Ten")), titles(related.getAdapter()));

        // The favourite toggles at once, but the label change to "Remove from Favorites" is
        // polled, not assumed.
        assertTrue(click(activity, "Add to Favorites"));
        assertTrue(VideoHelper.isFavorite(app, "hl2023"));
        TestSupport.waitFor(() -> click(activity, "Remove from Favorites"));
        assertFalse(VideoHelper.isFavorite(app, "hl2023"));

        // Refused with a toast until GetEpisodes has answered.
        TestSupport.waitFor(() -> click(activity, "Episodes")
                && shadowOf(activity).peekNextStartedActivityForResult() != null);
        // 20 is the episode count the server gave for hl2023.
        Intent next = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(EpisodesActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(20, next.getIntExtra("episodes", 0));
        assertEquals("hl2023", ((Video) next.getParcelableExtra("video")).getKey());
        assertEquals("hl2023", TestSupport.server().lastQuery("GetEpisodes").get("key"));

        // The hint gives the valid range; 21 is outside it, so the hint comes back as a toast and
        // nothing starts, while 3 plays episode 3 from 0 and the server sees ep=3.
        assertTrue(click(activity, "Go to episode"));
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edtValue);
        assertEquals("Episode 1 to 20", input.getHint().toString());
        input.setText("21");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Episode 1 to 20", ShadowToast.getTextOfLatestToast());
        input.setText("3");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        played(activity, "hl2023", 3, 0);
        assertEquals("3", TestSupport.server().lastQuery("GetVideos").get("ep"));
    }

    // A global search suggestion opens the details through the provider's data URI.
    @Test
    public void openedFromSearchSuggestion() {
        // "midnight" goes in as the selection argument; the row's SUGGEST_COLUMN_INTENT_DATA_ID is
        // appended to the video URI.
        String id;
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://fenririo.adrama/search/" + SearchManager.SUGGEST_URI_PATH_QUERY),
                null, null, new String[]{"midnight"}, null)) {
            assertTrue(cursor.moveToFirst());
            id = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
        }
        Uri data = Uri.parse("content://fenririo.adrama/video/" + id);
        // The action comes from R.string.global_search and the type from the provider, and
        // together they must resolve through the manifest to VideoDetailsActivity.
        Intent intent = new Intent(app.getString(R.string.global_search))
                .setDataAndType(data, app.getContentResolver().getType(data));
        assertEquals(VideoDetailsActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        VideoDetailsFragment fragment = details(intent);
        // The related row leaves out the video being shown.
        assertFalse(titles(((ListRow) fragment.getAdapter().get(1)).getAdapter()).contains("Midnight Ferry"));
        assertNotNull(find(fragment.requireActivity().getWindow().getDecorView(), "Midnight Ferry / 午夜渡輪"));
    }

    // The episode grid, the continue-watching dialog, then playback from the resume position.
    @Test
    public void episodesThenContinueWatching() {
        // Saved at 65000 ms on episode 3; the dialog offers "Resume from 01:02" and playback
        // starts at 62000, 3000 ms before the saved point.
        VideoHelper.saveWatching(app, "hl2023", 3, 65000);
        Intent intent = new Intent(app, EpisodesActivity.class).putExtra("video", video("hl2023")).putExtra("episodes", 20);
        EpisodesActivity activity = Robolectric.buildActivity(EpisodesActivity.class, intent).setup().get();
        // The grid fragment is nested in the episodes fragment's child fragment manager.
        EpisodesFragment.GridEpisodeFragment grid = (EpisodesFragment.GridEpisodeFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.episodes_fragment)
                .getChildFragmentManager().findFragmentById(R.id.settings_preference_fragment_container);
        assertEquals(20, grid.getAdapter().size());
        assertTrue(click(activity, "3"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Episode 3", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        ListView list = dialog.findViewById(R.id.lsvItem);
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) options.add(list.getAdapter().getItem(i));
        assertEquals(List.of("Resume from 01:02", "Start from the beginning", "Next: episode 4"), options);
        // Item 0 is the resume option; choosing it closes the dialog before playback starts.
        list.performItemClick(null, 0, 0);
        assertFalse(dialog.isShowing());

        // The title extra joins the English and original titles.
        assertEquals("Harbour Lights / 港灣燈火", played(activity, "hl2023", 3, 62000).intent.getStringExtra("title"));
    }

    // The loading screen covers the details while the video loads; the error screen's dismiss.
    @Test
    public void loadingAndErrorScreens() {
        VideoDetailsFragment fragment = details(new Intent(app, VideoDetailsActivity.class).putExtra("video", video("kc2019")));
        FragmentActivity activity = fragment.requireActivity();
        FragmentManager manager = activity.getSupportFragmentManager();
        assertTrue(click(activity, "Play"));
        // Runs the transactions the click queued, so the loading fragments show up in
        // getFragments.
        manager.executePendingTransactions();
        BrowseLoadingFragment loading = (BrowseLoadingFragment) manager.getFragments().stream()
                .filter(f -> f instanceof BrowseLoadingFragment).findFirst().orElse(null);
        assertNotNull(loading);
        assertTrue(manager.getFragments().stream().anyMatch(f -> f.getView() instanceof ProgressBar));
        assertEquals("aDrama", loading.getTitle());

        played(activity, "kc2019", 1, 0);
        // Once the player has started, both the loading fragment and its spinner must be removed.
        TestSupport.waitFor(() -> manager.getFragments().stream().noneMatch(
                f -> f instanceof BrowseLoadingFragment || f instanceof BrowseLoadingFragment.SpinnerFragment));

        // A one-element array, so the lambda can set a flag the test reads afterwards.
        boolean[] called = {false};
        BrowseErrorFragment error = new BrowseErrorFragment().setOnDismissCallback(v -> called[0] = true);
        // commitNow builds the error screen's views at once, so "Dismiss" can be found by text.
        manager.beginTransaction().add(R.id.details_fragment, error).commitNow();
        assertTrue(click(activity, "Dismiss"));
        assertTrue(called[0]);
        // The removal triggered by dismiss may still be queued.
        manager.executePendingTransactions();
        assertFalse(manager.getFragments().contains(error));
    }

    // The player's result on the episodes screen saves the position, then auto-next
    // (event 1, after a countdown), previous (3) and next (2) up to the last episode.
    @Test
    public void playbackResultSavesPositionAndGoesOn() throws Exception {
        // Event 1 is the end of an episode, 3 previous, 2 next. Episode 2 ends at 42000:
        // CURRENT_EP 2 and ep_2 42000 are saved and a 5 s countdown starts; after it episode 3
        // plays, 3 goes back to 2, 2 goes on to 3, and 2 on episode 3 only toasts but still saves
        // ep_3 8000.
        Intent intent = new Intent(app, EpisodesActivity.class).putExtra("video", video("ot2022")).putExtra("episodes", 3);
        EpisodesActivity activity = Robolectric.buildActivity(EpisodesActivity.class, intent).setup().get();
        assertTrue(click(activity, "2"));
        ShadowActivity.IntentForResult started = played(activity, "ot2022", 2, 0);
        result(activity, started, 1, 42000);
        JSONObject watching = VideoHelper.getWatching(app).getJSONObject("ot2022");
        assertEquals(2, watching.getInt("CURRENT_EP"));
        assertEquals(42000, watching.getLong("ep_2"));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Episode 3 starts in 5 seconds", message.getText().toString());
        // The paused main looper only runs the countdown when its clock is advanced past the 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        started = played(activity, "ot2022", 3, 0);
        result(activity, started, 3, 7000);
        started = played(activity, "ot2022", 2, 0);
        result(activity, started, 2, 7000);
        started = played(activity, "ot2022", 3, 0);
        result(activity, started, 2, 8000);
        assertEquals("This is the last episode", ShadowToast.getTextOfLatestToast());
        assertEquals(8000, VideoHelper.getWatching(app).getJSONObject("ot2022").getLong("ep_3"));
    }

    // The episode grid is restored with the screen (e.g. after rotation) and still plays.
    @Test
    public void episodesAfterRecreate() {
        Intent intent = new Intent(app, EpisodesActivity.class).putExtra("video", video("ot2022")).putExtra("episodes", 3);
        // recreate rebuilds the activity from saved state, so the grid must come back and still
        // start playback.
        EpisodesActivity activity = Robolectric.buildActivity(EpisodesActivity.class, intent).setup().recreate().get();
        assertTrue(click(activity, "2"));
        played(activity, "ot2022", 2, 0);
    }

    /**
     * Answers the recorded request with RESULT_OK plus the event and position extras the player
     * returns.
     */
    private static void result(Activity activity, ShadowActivity.IntentForResult started, int event, long position) {
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("event", event).putExtra("position", position));
    }
}
