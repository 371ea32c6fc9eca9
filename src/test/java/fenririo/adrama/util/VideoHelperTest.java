/*
 * Exercises VideoHelper's watch history, kept in the default SharedPreferences under
 * "WATCHING_LIST" and backed up to aDrama/watching_data.txt on external storage, together with
 * favourites, the continue-watching and go-to-episode dialogs, list ordering and size, and the
 * external player's key and offline-state rules. setUp grants write permission so the backup file
 * can be written. Dialog choices are captured by passing got::add as the callback, so assertions
 * compare the values collected in got. Clearing the preferences stands in for lost app data, which
 * forces reads to come from the backup.
 */
package fenririo.adrama.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.service.RemoteConfig;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoHelperTest {
    private Activity activity;
    private SharedPreferences prefs;
    /**
     * Collects callback values: the watching dialog passes two-element lists of episode and
     * position in milliseconds, the go-to dialog passes the episode number alone.
     */
    private final List<Object> got = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // saveWatching also writes the backup file, which needs this permission.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    // History is saved, backed up encrypted on storage and restored after the app data is wiped;
    // favourites are set and unset.
    @Test
    public void savesBacksUpRestoresHistoryAndFavourites() throws Exception {
        VideoHelper.saveWatching(activity, "hl2023", 3, 60000);
        File backup = new File(Environment.getExternalStorageDirectory(), "aDrama/watching_data.txt");
        String stored = AppUtils.readTextFile(backup.getPath());
        // The title key must not appear in the backup text, so the file does not hold the history
        // as readable JSON.
        assertFalse(stored.contains("hl2023"));
        // With the preferences wiped, the next reads can only succeed from the backup, giving
        // episode 3 and 60000 ms.
        prefs.edit().clear().commit();
        assertEquals(3, VideoHelper.getCurrentEpisode(activity, "hl2023"));
        // Positions are kept per episode under "ep_<n>" in milliseconds.
        assertEquals(60000, VideoHelper.getWatching(activity).getJSONObject("hl2023").getLong("ep_3"));

        VideoHelper.clearWatchingList(activity);
        // Wiping the preferences again proves clearWatchingList emptied the backup as well, since
        // nothing comes back from it.
        prefs.edit().clear().commit();
        assertEquals(0, VideoHelper.getWatching(activity).length());

        VideoHelper.setFavorite(activity, "hl2023", true);
        VideoHelper.setFavorite(activity, "ts2020", true);
        VideoHelper.setFavorite(activity, "hl2023", false);
        assertFalse(VideoHelper.isFavorite(activity, "hl2023"));
        assertTrue(VideoHelper.isFavorite(activity, "ts2020"));
    }

    // The continue-watching dialog offers resume (3 s before the saved point), restart and next.
    @Test
    public void continueWatchingDialogResumesThreeSecondsEarlier() {
        // 3723000 ms is 1 h 2 min 3 s; adding 3000 means the 3 s rewind lands exactly on 01:02:03.
        VideoHelper.saveWatching(activity, "ts2020", 2, 3723000 + 3000);
        // Arguments are the title, 5 episodes in all, and episode 2; with 5 episodes there is a
        // next one, so three options appear.
        VideoHelper.displayWatchingDialog(activity, "ts2020", 5, 2, got::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Episode 2", ((TextView) dialog.findViewById(R.id.txtTitle)).getText().toString());
        ListView list = dialog.findViewById(R.id.lsvItem);
        List<Object> options = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) options.add(list.getAdapter().getItem(i));
        assertEquals(Arrays.asList("Resume from 01:02:03", "Start from the beginning", "Next: episode 3"), options);
        // Item 2 is "Next", which reports episode 3 from position 0.
        list.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList(Arrays.asList(3, 0)), got);
        assertFalse(dialog.isShowing());

        // With only 2 episodes, episode 2 is the last, so the "Next" option is dropped and two
        // items remain.
        VideoHelper.displayWatchingDialog(activity, "ts2020", 2, 2, got::add);
        list = ShadowDialog.getLatestDialog().findViewById(R.id.lsvItem);
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // Resume reports the saved 3726000 ms minus the 3000 ms rewind, which is 3723000.
        assertEquals(Arrays.asList(2, 3723000), got.get(1));
    }

    // Resume rule: up to 10 s (after the 3 s rewind) starts from 0 with no dialog; unknown titles too.
    @Test
    public void shortPositionsStartWithoutDialog() {
        // 13000 - 3000 = 10000 ms is within the 10 s limit, so episode 1 starts at 0; 13001 gives
        // 10001 ms, just over it, so episode 2 gets the dialog.
        VideoHelper.saveWatching(activity, "k", 1, 13000);
        VideoHelper.saveWatching(activity, "k", 2, 13001);
        VideoHelper.displayWatchingDialog(activity, "k", 5, 1, got::add);
        // A title that was never saved also starts episode 1 at 0 without a dialog.
        VideoHelper.displayWatchingDialog(activity, "other", 5, 1, got::add);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(Arrays.asList(Arrays.asList(1, 0), Arrays.asList(1, 0)), got);
        // The current episode is the one saved last, episode 2, even though episode 1 was asked
        // for above.
        assertEquals(2, VideoHelper.getCurrentEpisode(activity, "k"));
        VideoHelper.displayWatchingDialog(activity, "k", 5, 2, got::add);
        // Episode 2's position is 10001 ms after the rewind, which is over the limit, so a dialog
        // now shows.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // Go to episode accepts 1..total, otherwise toasts the range.
    @Test
    public void goToEpisodeChecksRange() {
        VideoHelper.displayGoToEpisodeDialog(activity, 10, got::add);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edtValue);
        assertEquals("Episode 1 to 10", input.getHint().toString());
        // "11" is above the range, "0" below it and "x" is not a number; each must be rejected
        // with the range toast while the dialog stays open.
        for (String value : new String[]{"11", "0", "x"}) {
            input.setText(value);
            // IME_ACTION_DONE is what submits the typed value.
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
        assertEquals("Episode 1 to 10", ShadowToast.getTextOfLatestToast());
        assertTrue(got.isEmpty() && dialog.isShowing());
        input.setText("10");
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList(10), got);
        assertFalse(dialog.isShowing());
    }

    // Watching list: latest first; a full list drops its oldest entry when a new title is saved,
    // and keeps every title when one already in it is saved again.
    @Test
    public void watchingListOrderAndEviction() throws Exception {
        // The list holds at most getItemsInRow titles, so the fill below makes it exactly full.
        int max = RemoteConfig.getItemsInRow();
        JSONObject watching = new JSONObject();
        for (int i = 1; i <= max; i++) {
            // LATEST_AT sets the order: the higher value is the more recent, so "t" + max sorts
            // first and "t1" last.
            watching.put("t" + i, new JSONObject().put("LATEST_AT", i));
        }
        // Writing the JSON straight into the preferences fills the list without going through
        // saveWatching.
        prefs.edit().putString("WATCHING_LIST", watching.toString()).commit();
        List<String> keys = VideoHelper.getListKeyWatching(VideoHelper.getWatching(activity));
        assertEquals(Arrays.asList("t" + max, "t" + (max - 1)), keys.subList(0, 2));
        assertEquals("t1", keys.get(max - 1));
        // Saving a new title into the full list keeps the size at max, puts "new" first and drops
        // "t1", the entry with the lowest LATEST_AT.
        VideoHelper.saveWatching(activity, "new", 1, 0);
        keys = VideoHelper.getListKeyWatching(VideoHelper.getWatching(activity));
        assertEquals(max, keys.size());
        assertEquals("new", keys.get(0));
        assertFalse(keys.contains("t1"));
        // "t2" is already listed, so saving it again must not evict anything; only the size is
        // checked here.
        VideoHelper.saveWatching(activity, "t2", 2, 0);
        assertEquals(max, VideoHelper.getListKeyWatching(VideoHelper.getWatching(activity)).size());
    }

    // Offline keys of the external player: "ad_<key>_<episode>", where the key may hold "_";
    // states 4 and 5 are not offline.
    @Test
    public void externalKeysAndOfflineStates() throws Exception {
        Pair<String, Integer> pair = VideoHelper.extractExternalKey(VideoHelper.createExternalKey("hl2023", 12));
        assertEquals(Pair.create("hl2023", 12), pair);
        assertEquals(Pair.create("hl_2023", 3), VideoHelper.extractExternalKey(VideoHelper.createExternalKey("hl_2023", 3)));
        // A prefix other than "ad", a non-numeric episode and a missing episode part each yield
        // null.
        assertNull(VideoHelper.extractExternalKey("xx_hl2023_1"));
        assertNull(VideoHelper.extractExternalKey("ad_hl2023_x"));
        assertNull(VideoHelper.extractExternalKey("ad_hl2023"));
        // Across states 0 to 6, only 4 and 5 must be reported as not valid offline.
        for (int state = 0; state <= 6; state++) {
            assertEquals(state != 4 && state != 5, VideoHelper.isOfflineValid(state));
        }
        // u1 has a valid state, u2 has state 5, u3 has no state and u4 is absent; only u1 counts
        // as downloaded, and a null object gives false.
        JSONObject downloads = new JSONObject("{\"u1\":{\"state\":2},\"u2\":{\"state\":5},\"u3\":{}}");
        assertTrue(VideoHelper.isDownloaded(downloads, "u1"));
        assertFalse(VideoHelper.isDownloaded(downloads, "u2"));
        assertFalse(VideoHelper.isDownloaded(downloads, "u3"));
        assertFalse(VideoHelper.isDownloaded(downloads, "u4"));
        assertFalse(VideoHelper.isDownloaded(null, "u1"));
    }
}
