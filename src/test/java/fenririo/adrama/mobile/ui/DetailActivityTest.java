/*
 * Opens DetailActivity for the title with key hl2023, read back from the provider after setUp
 * loads the catalogue, and follows it through the stub server. It covers the episode list from
 * GetEpisodes, the play dialog, the player intent built from GetVideos, the favourite and options
 * menus, and the error paths for a title the server does not know. Episode order, subtitles and
 * quality are default preferences that the options sheet writes and that the GetVideos query
 * reflects.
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
import fenririo.adrama.model.Video;
import fenririo.adrama.model.VideoCursorMapper;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;

import apistub.ApiStubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
    private ApiStubServer server;
    private Video video;

    @Before
    public void setUp() {
        server = TestSupport.server();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.loadCatalogue(host);
        try (Cursor c = host.getContentResolver().query(VideoContract.VideoEntry.CONTENT_URI, null,
                "key = ?", new String[]{"hl2023"}, null)) {
            c.moveToFirst();
            video = (Video) new VideoCursorMapper().convert(c);
        }
    }

    private DetailActivity open(Video v, boolean waitEpisodes) {
        DetailActivity a = Robolectric.buildActivity(DetailActivity.class,
                new Intent().putExtra("video", v)).setup().get();
        // The list becomes visible only once the episodes have loaded; callers testing a failure
        // skip the wait.
        if (waitEpisodes) {
            TestSupport.waitFor(() -> a.findViewById(R.id.lsvEpisodes).getVisibility() == View.VISIBLE);
        }
        return a;
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static Object firstEpisode(Activity a) {
        // Each list item is a Map.Entry keyed by episode number, so the key at position 0 shows
        // the current sort order.
        return ((Map.Entry<?, ?>) ((ListView) a.findViewById(R.id.lsvEpisodes)).getItemAtPosition(0)).getKey();
    }

    private static Intent nextStarted(Activity a) {
        Intent[] next = {null};
        // The next activity starts only after a server reply, so this polls until one is recorded;
        // the one-element array lets the lambda hand it back.
        TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void showsDetailsAndPlaysThroughContinueWatchingIntoPlayer() {
        // Saved progress is episode 3 at 125000 ms, which the screen offers to resume.
        VideoHelper.saveWatching(RuntimeEnvironment.getApplication(), "hl2023", 3, 125000);
        DetailActivity a = open(video, true);
        assertEquals("Harbour Lights", text(a.findViewById(R.id.txtTitle)));
        assertEquals("港灣燈火", text(a.findViewById(R.id.txtSubtitle)));
        // The info line is the category and the production year, ending with a newline.
        assertEquals("Drama - 2023\n", text(a.findViewById(R.id.txtInfoTitle)));
        assertEquals("Watching episode 3", text(a.findViewById(R.id.txtCurrentEpisode)));
        assertEquals(20, ((ListView) a.findViewById(R.id.lsvEpisodes)).getCount());
        assertEquals("hl2023", server.lastQuery("GetEpisodes").get("key"));

        a.findViewById(R.id.btnPlay).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Episode 3", text(dialog.findViewById(R.id.txtTitle)));
        ListView options = dialog.findViewById(R.id.lsvItem);
        // Resume rewinds 3 s: the saved 125000 ms becomes 122000 ms, shown as 02:02; position 2
        // offers the next episode, 4.
        assertEquals("Resume from 02:02", options.getItemAtPosition(0));
        assertEquals("Next: episode 4", options.getItemAtPosition(2));
        options.performItemClick(null, 0, 0);

        Intent player = nextStarted(a);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The player gets a stream URL on the stub server, the episode, the rewound position and a
        // Referer header set to the server base.
        assertEquals(server.baseUrl() + "stream/hl2023/3.wav", player.getDataString());
        assertEquals(3, player.getIntExtra("episode", 0));
        assertEquals(122000, player.getLongExtra("position", 0));
        assertEquals(Map.of("Referer", server.baseUrl()), player.getSerializableExtra("header"));
        assertEquals("3", server.lastQuery("GetVideos").get("ep"));
    }

    @Test
    public void favouriteMoreMenuAndGoToEpisode() {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putBoolean("highQuality", true).commit(); // as the splash seeds it
        DetailActivity a = open(video, true);
        shadowOf(a).clickMenuItem(R.id.action_favorite);
        // Each press toggles the favourite and a toast says which way it went.
        assertEquals("Add to Favorites", ShadowToast.getTextOfLatestToast());
        assertTrue(VideoHelper.isFavorite(a, "hl2023"));
        shadowOf(a).clickMenuItem(R.id.action_favorite);
        assertEquals("Remove from Favorites", ShadowToast.getTextOfLatestToast());
        assertFalse(VideoHelper.isFavorite(a, "hl2023"));

        shadowOf(a).clickMenuItem(R.id.action_more);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, sheet.findViewById(R.id.txtClearOffline).getVisibility());
        // Each switch writes its preference at once: descending order, English subtitles on, and
        // high quality off from its seeded true.
        sheet.findViewById(R.id.swSortDesc).performClick();
        sheet.findViewById(R.id.swEnglishSub).performClick();
        SwitchCompat quality = sheet.findViewById(R.id.swQualityHigh);
        assertTrue(quality.isChecked());
        quality.performClick();
        // With descending order the first episode shown is 20, the last of the 20 episodes.
        assertEquals(20, firstEpisode(a));
        assertTrue(prefs.getBoolean("sortEpDesc", false));
        sheet.findViewById(R.id.txtFeedback).performClick();
        Intent feedback = shadowOf(a).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("Issue Feedback", feedback.getStringExtra(FeedbackActivity.SUBJECT));
        // The feedback body is the full stored name followed by the episode in question, 1 here.
        assertEquals("Harbour Lights / 港灣燈火\nIssue episode 1",
                feedback.getStringExtra(FeedbackActivity.BODY));

        shadowOf(a).clickMenuItem(R.id.action_go_to_ep);
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.edtValue);
        input.setText("21");
        // Episode 21 of 20 is refused with a toast naming the range, and nothing starts; 7 is in
        // range and goes to the player.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Episode 1 to 20", ShadowToast.getTextOfLatestToast());
        input.setText("7");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(7, nextStarted(a).getIntExtra("episode", 0));
        Map<String, String> query = server.lastQuery("GetVideos");
        // The switches set in the sheet reach the GetVideos query: engsub is true and quality is
        // false.
        assertEquals("true", query.get("engsub"));
        assertEquals("false", query.get("quality"));

        // The order chosen in the menu holds when the screen opens again.
        DetailActivity again = open(video, true);
        assertEquals(20, firstEpisode(again));
    }

    @Test
    public void unknownTitleShowsPlaceholderAndServerError() {
        // Key zz0000 is unknown to the server, so no episodes arrive and the list never becomes
        // visible.
        DetailActivity a = open(new Video(99, "zz0000", "Gone / 無", "Drama", "None.", server.baseUrl()
                + "poster/zz0000.png", 0), false);
        TestSupport.waitFor(() -> a.findViewById(R.id.txtEpisodePlaceholder).getVisibility() == View.VISIBLE);
        // The placeholder takes the list's place and the loading spinner is gone.
        assertEquals(View.GONE, a.findViewById(R.id.pgbLoadingEp).getVisibility());
        shadowOf(a).clickMenuItem(R.id.action_go_to_ep);
        // With no episodes, go-to-episode only shows the no-episode message.
        assertEquals(a.getString(R.string.message_no_episode), ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.btnPlay).performClick();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Play still asks for episode 1 and shows the server's error message in an alert; no
        // player is started.
        assertEquals("No video for zz0000 episode 1",
                text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
