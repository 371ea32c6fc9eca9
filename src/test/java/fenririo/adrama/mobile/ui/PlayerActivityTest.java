/*
 * Robolectric tests of PlayerActivity, driven by intents shaped like the one the detail screen
 * builds: the stream URI as data, plus key, title, episode, an optional start position and a
 * header map. The first test takes a real GetVideos answer from the shared server after loading
 * config. It then checks the title bar, the current media item, the Referer on ExoUtils' HTTP data
 * source factory, and the watch position saved when the screen closes. The second test checks that
 * recreate and newIntent play the right episode, and that destroying the screen leaves nothing
 * scheduled on the main looper.
 */
package fenririo.adrama.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.model.ApiResult;
import fenririo.adrama.service.ApiService;
import fenririo.adrama.util.ExoUtils;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import apistub.ApiStubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Test
    public void playsStreamWithHeaderSavesPositionAndCloses() throws Exception {
        ApiStubServer server = TestSupport.server();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.loadConfig(host);
        // A one-slot array lets the callback lambda store its answer; waitFor polls until that
        // slot is filled.
        ApiResult[] result = {null};
        ApiService.getVideos(host, "th2022", 4, r -> result[0] = r);
        TestSupport.waitFor(() -> result[0] != null);

        // The intent DetailActivity builds from the GetVideos answer.
        Intent intent = new Intent(host, PlayerActivity.class).setData(Uri.parse(result[0].getData()))
                .putExtra("key", "th2022").putExtra("title", "The Tea House Heir / 茶樓繼承人")
                .putExtra("episode", 4).putExtra("position", 1500L).putExtra("header", result[0].getHeader());
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        PlayerActivity a = c.get();
        PlayerView view = a.findViewById(R.id.player_view);
        Player player = view.getPlayer();
        // The title bar joins the title and the episode as "<title> - Ep. <episode>".
        assertEquals("The Tea House Heir / 茶樓繼承人 - Ep. 4",
                ((TextView) a.findViewById(R.id.exo_title)).getText().toString());
        assertEquals(server.baseUrl() + "stream/th2022/4.wav",
                player.getCurrentMediaItem().playbackProperties.uri.toString());
        // The header map from the GetVideos answer becomes the data source's default request
        // properties, with Referer set to the server's base URL as its only entry.
        assertEquals(Map.of("Referer", server.baseUrl()),
                ExoUtils.getHttpDataSourceFactory(a).getDefaultRequestProperties().getSnapshot());
        // The 2 s stream is fetched and read through the app's data source.
        TestSupport.waitFor(() -> player.getDuration() == 2000);

        a.findViewById(R.id.exo_close).performClick();
        assertTrue(a.isFinishing());
        // Close only finishes the activity; driving it on to destroy lets the watch position be
        // stored. The watching list entry for th2022 then holds CURRENT_EP 4 and ep_4 = 1500, the
        // intent's start position.
        c.pause().stop().destroy();
        JSONObject saved = VideoHelper.getWatching(a).getJSONObject("th2022");
        assertEquals(4, saved.getInt("CURRENT_EP"));
        assertEquals(1500, saved.getLong("ep_4"));
    }

    private static String playing(PlayerActivity a) {
        return ((PlayerView) a.findViewById(R.id.player_view)).getPlayer().getCurrentMediaItem()
                .playbackProperties.uri.toString();
    }

    // A restored screen plays the same episode, a new intent plays its own, and the position
    // sampling stops with the screen.
    @Test
    public void restoreAndNewIntentKeepPlayingAndCloseStopsSampling() {
        String base = TestSupport.server().baseUrl() + "stream/hl2023/";
        Intent first = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class)
                .setData(Uri.parse(base + "1.wav")).putExtra("key", "hl2023").putExtra("title", "Harbour Lights")
                .putExtra("episode", 1);
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, first).setup();
        // recreate rebuilds the activity from its saved state and its original intent; the same
        // episode and title must come back.
        c.recreate();
        assertEquals(base + "1.wav", playing(c.get()));
        assertEquals("Harbour Lights - Ep. 1", ((TextView) c.get().findViewById(R.id.exo_title)).getText().toString());

        // The new intent copies the first and changes only the data URI and the episode. c.get()
        // still returns the same instance, which must switch to episode 2.
        c.newIntent(new Intent(first).setData(Uri.parse(base + "2.wav")).putExtra("episode", 2));
        assertEquals(base + "2.wav", playing(c.get()));
        assertEquals("Harbour Lights - Ep. 2", ((TextView) c.get().findViewById(R.id.exo_title)).getText().toString());
        c.pause().stop().destroy();
        // Running the looper 10 s ahead fires any delayed tasks. A next task time of zero means
        // none remain, so the repeating position sampling stopped when the screen was destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
