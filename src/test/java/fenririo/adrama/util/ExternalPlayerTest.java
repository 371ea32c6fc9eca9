/*
 * Robolectric tests of the hand-off to an external player app. installPlayer fakes the player's
 * package at a chosen version code, along with a store activity. openDetail opens the detail
 * screen for one video and waits for its episode list. The tests then take the intents the screen
 * started for result and feed results back through the activity shadow. Request code 3 is the info
 * request sent when the screen opens, code 2 an offline download and code 1 playback. Results
 * carry offline state, cast status, positions and episode events.
 */
package fenririo.adrama.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.mobile.ui.DetailActivity;
import fenririo.adrama.mobile.ui.MainActivity;
import fenririo.adrama.mobile.ui.SettingsActivity;
import fenririo.adrama.model.Video;
import fenririo.adrama.service.RemoteConfig;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import apistub.ApiStubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

// Host absent: no external player app here. The test installs only its package record (and a
// store) so the app's own checks and the intents it builds from player_ext_info can run.
@RunWith(RobolectricTestRunner.class)
public class ExternalPlayerTest {
    /**
     * Package of every player component: PlayerActivity is registered here, and Info, Offline and
     * Cast activities are expected as components of started intents.
     */
    private static final String PKG = "org.example.extplayer";
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiStubServer server;
    /**
     * Set by openDetail so a test can later drive the same detail screen's lifecycle, as in
     * pausing or destroying it.
     */
    private ActivityController<DetailActivity> detail;

    @Before
    public void setUp() {
        server = TestSupport.server();
        TestSupport.loadConfig(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private void installPlayer(long versionCode) throws Exception {
        // Registers a store activity that accepts any ACTION_VIEW, then a package record for PKG
        // with the given long version code and its PlayerActivity. The tests call it with 9 and
        // then 10 and expect the newer code to be the one checked.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        pm.addActivityIfNotPresent(store);
        pm.addIntentFilterForActivity(store, new IntentFilter(Intent.ACTION_VIEW));
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.setLongVersionCode(versionCode);
        pm.installPackage(info);
        pm.addActivityIfNotPresent(new ComponentName(PKG, PKG + ".PlayerActivity"));
    }

    private static String pressOk() {
        // The message is read before the positive click, because clicking dismisses the dialog.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) d.findViewById(android.R.id.message)).getText().toString();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    private DetailActivity openDetail() throws Exception {
        // Version 10 is installed because promptsToInstallOrUpdateThePlayer shows that 9 is
        // refused and 10 accepted.
        installPlayer(10);
        Video video = new Video(1, "hl2023", "Harbour Lights / 港灣燈火", "Drama", "A ferry captain.",
                server.baseUrl() + "poster/hl2023.png", 1682164800000L);
        detail = Robolectric.buildActivity(DetailActivity.class, new Intent().putExtra("video", video)).setup();
        DetailActivity a = detail.get();
        // Waits until the episode list is visible, the sign that the episode data has arrived from
        // the stub server.
        TestSupport.waitFor(() -> a.findViewById(R.id.lsvEpisodes).getVisibility() == View.VISIBLE);
        return a;
    }

    private static IntentForResult nextForResult(Activity a) {
        // A one-element array lets the lambda keep what it polled, since lambdas capture only
        // effectively final locals. getNextStartedActivityForResult removes the entry it returns,
        // so the first non-null one must be kept rather than read again.
        IntentForResult[] next = {null};
        TestSupport.waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    @Test
    public void promptsToInstallOrUpdateThePlayer() throws Exception {
        SettingsActivity host = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        JSONObject info = RemoteConfig.getPlayerExtInfo();
        // With no player package the check returns false and prompts to install; OK then opens the
        // store package with the player link from the remote configuration.
        assertFalse(AppUtils.checkExtPlayerAndRequest(host, info));
        assertEquals("Install the external player to continue.", pressOk());
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals(server.baseUrl() + "web/player", store.getDataString());

        installPlayer(9);
        // Switching the language to "zh" before the second check makes the update prompt come from
        // the Chinese strings.
        PreferenceManager.getDefaultSharedPreferences(host).edit().putString("language", "zh").commit();
        assertFalse(AppUtils.checkExtPlayerAndRequest(host, info));
        assertEquals("請更新外部播放器。", pressOk());
        // isPlayerExtEnable agrees with the check: false while the installed version is 9, true
        // once it is 10.
        assertFalse(RemoteConfig.isPlayerExtEnable(host, false));

        installPlayer(10);
        assertTrue(AppUtils.checkExtPlayerAndRequest(host, info));
        assertTrue(RemoteConfig.isPlayerExtEnable(host, false));
    }

    @Test
    public void detailScreenSendsInfoOfflineCastAndClearIntents() throws Exception {
        DetailActivity a = openDetail();
        // The info request is started as soon as the screen opens, before any click.
        IntentForResult info = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(new ComponentName(PKG, PKG + ".InfoActivity"), info.intent.getComponent());
        assertEquals(3, info.requestCode);
        // OFFLINE_DATA maps ad_<id>_<episode> keys to states. Episode 2, at position 1 with state
        // 1, shows true; episode 3 with state 5 and episode 4 with no entry show false. The mf2021
        // entry belongs to another video and changes nothing, so all 20 hl2023 rows stay.
        shadowOf(a).receiveResult(info.intent, Activity.RESULT_OK, new Intent().putExtra("CAST_STATUS", true)
                .putExtra("OFFLINE_DATA", "{\"ad_hl2023_2\":{\"state\":1},\"ad_hl2023_3\":{\"state\":5},"
                        + "\"ad_mf2021_4\":{\"state\":1}}"));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.lsvEpisodes);
        assertEquals(20, list.getCount());
        assertEquals(true, ((Map.Entry<?, ?>) list.getItemAtPosition(1)).getValue());
        assertEquals(false, ((Map.Entry<?, ?>) list.getItemAtPosition(2)).getValue());
        assertEquals(false, ((Map.Entry<?, ?>) list.getItemAtPosition(3)).getValue());
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        // CAST_STATUS true in the info result makes the cast menu item visible; clicking it starts
        // the player's CastActivity.
        assertTrue(toolbar.getMenu().findItem(R.id.action_cast_ext).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_cast_ext);
        assertEquals(new ComponentName(PKG, PKG + ".CastActivity"),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent());

        // Episode 2, which has an offline entry, opens OfflineActivity by key and title with no
        // data URI. Episode 4 has none, so its button starts request code 2 with the stream URL
        // and a Referer header holding the server base URL.
        list.getAdapter().getView(1, null, list).findViewById(R.id.btnDownload).performClick();
        IntentForResult offline = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(new ComponentName(PKG, PKG + ".OfflineActivity"), offline.intent.getComponent());
        assertEquals("ad_hl2023_2", offline.intent.getStringExtra("key"));
        assertEquals("Harbour Lights / 港灣燈火 - Ep. 2", offline.intent.getStringExtra("title"));
        assertNull(offline.intent.getData());
        list.getAdapter().getView(3, null, list).findViewById(R.id.btnDownload).performClick();
        // The second start is awaited with nextForResult instead of being read at once, because it
        // only appears after further work on the main looper.
        offline = nextForResult(a);
        assertEquals(2, offline.requestCode);
        assertEquals(server.baseUrl() + "stream/hl2023/4.wav", offline.intent.getDataString());
        assertEquals(Map.of("Referer", server.baseUrl()), offline.intent.getSerializableExtra("header"));

        shadowOf(a).clickMenuItem(R.id.action_more);
        ShadowDialog.getLatestDialog().findViewById(R.id.txtClearOffline).performClick();
        // Clearing offline data sends every episode key of the video, not only the ones with
        // offline state: 20 keys, the last being ad_hl2023_20.
        ArrayList<String> clear = shadowOf(a).getNextStartedActivityForResult().intent
                .getStringArrayListExtra("clear");
        assertEquals(20, clear.size());
        assertEquals("ad_hl2023_20", clear.get(19));
    }

    // The info screens of the detail and offline screens, left without a result, are not launched again.
    @Test
    public void infoLeftWithoutResultIsNotRelaunched() throws Exception {
        DetailActivity a = openDetail();
        // A cancelled result with no data is how leaving the info screen without answering looks.
        // The pause and resume are where a relaunch would show up.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        detail.pause().resume();
        assertNull(shadowOf(a).getNextStartedActivityForResult());

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = main.get().findViewById(R.id.nav_view);
        main.get().onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_offline));
        IntentForResult info = nextForResult(main.get());
        assertEquals(new ComponentName(PKG, PKG + ".InfoActivity"), info.intent.getComponent());
        shadowOf(main.get()).receiveResult(info.intent, Activity.RESULT_CANCELED, null);
        main.pause().resume();
        assertNull(shadowOf(main.get()).getNextStartedActivityForResult());
        // The latest dialog, shown while the offline screen awaited the info result, must be gone
        // once the cancelled result arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // The phone PlayerActivity returns no result: episode events come back from the external player;
    // an auto-next countdown ends with the screen.
    @Test
    public void playerReturnSavesPositionAndMovesEpisodes() throws Exception {
        DetailActivity a = openDetail();
        // Removes the info request started on opening, so the reads below see only playback
        // intents.
        shadowOf(a).getNextStartedActivityForResult();
        a.findViewById(R.id.btnPlay).performClick();
        IntentForResult play = nextForResult(a);
        assertEquals(1, play.requestCode);
        assertEquals(new ComponentName(PKG, PKG + ".PlayerActivity"), play.intent.getComponent());
        assertEquals("ad_hl2023_1", play.intent.getStringExtra("key"));
        assertEquals("港灣燈火 - Ep. 1", play.intent.getStringExtra("subtitle"));
        assertEquals(1, play.intent.getIntExtra("auto", -1));
        assertEquals(server.baseUrl() + "stream/hl2023/1.wav", play.intent.getDataString());

        // Every result is delivered against the same play intent. A position extra is saved under
        // ep_1 as 60000 ms. Event 3 on the first episode only toasts, and event 2 starts episode
        // 2.
        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("position", 60000L));
        assertEquals(60000, VideoHelper.getWatching(a).getJSONObject("hl2023").getLong("ep_1"));
        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("event", 3));
        assertEquals("This is the first episode", ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("event", 2));
        assertEquals("港灣燈火 - Ep. 2", nextForResult(a).intent.getStringExtra("subtitle"));

        // Event 1 shows a 5-second countdown to episode 3. The negative button cancels it: after
        // idling 7 seconds and settling, nothing has started. A second event 1 left alone starts
        // episode 3 once the time passes.
        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("event", 1));
        AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Episode 3 starts in 5 seconds",
                ((TextView) next.findViewById(android.R.id.message)).getText().toString());
        next.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        TestSupport.settle(300);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("event", 1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals("港灣燈火 - Ep. 3", nextForResult(a).intent.getStringExtra("subtitle"));

        shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, new Intent().putExtra("event", 1));
        // A countdown is started and the screen destroyed before it ends; idling past its 5
        // seconds must start nothing, because the countdown ends with the screen.
        detail.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        TestSupport.settle(1000);
        assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
