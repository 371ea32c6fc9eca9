/*
 * Drives FetchVideoService against the stub API server and checks what lands in the video content
 * provider and in the default preferences. initData reports progress through a callback, and a
 * complete load ends at 101. updateData first reads the "lastSync" preference and only then
 * fetches, sending an afterDate that limits the request. The server's recorded GetMovies query
 * shows which request was made. Resetting "dataVersion" forces a full reload that drops rows the
 * server did not send.
 */
package fenririo.adrama.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import fenririo.adrama.TestSupport;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import apistub.ApiStubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FetchVideoServiceTest {
    private ApiStubServer server;
    private Activity activity;
    private ContentResolver resolver;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        server = TestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        resolver = activity.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        TestSupport.loadConfig(activity);
    }

    @After
    public void tearDown() {
        // Encryption is switched off after every test so that encryptedBodyIsDecrypted cannot
        // leave ciphered bodies behind for the next test.
        server.setEncrypt(false);
    }

    private List<Integer> load() {
        List<Integer> progress = new ArrayList<>();
        FetchVideoService.initData(activity, progress::add);
        // Waits for 101, the last value of a complete load, or -1, so a failed load ends the wait
        // instead of stalling the test.
        TestSupport.waitFor(() -> progress.contains(101) || progress.contains(-1));
        return progress;
    }

    /**
     * A null selection counts every row in the video table.
     */
    private int count(String selection, String... args) {
        Cursor cursor = resolver.query(VideoContract.VideoEntry.CONTENT_URI, null, selection, args, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void initDataLoadsWholeCatalogue() {
        assertEquals(Arrays.asList(6, 50, 94, 101), load());
        // An afterDate of "0" marks the first load as a request for the whole catalogue.
        assertEquals("0", server.lastQuery("GetMovies").get("afterDate"));
        assertEquals(12, count(null));
        // One row is checked column by column; the stored name keeps both titles joined by " / ".
        assertEquals(1, count("key = ? AND name = ? AND category = ? AND production_year = 2023 AND updated = 1712836800000",
                "hl2023", "Harbour Lights / 港灣燈火", "Drama"));
    }

    @Test
    public void updateDataWaitsForSyncDelayThenFetchesOnlyNewer() {
        load();
        // Removing one title lets the last assertion see whether the second fetch brought it back.
        resolver.delete(VideoContract.VideoEntry.CONTENT_URI, "key = ?", new String[]{"hl2023"});
        long lastSync = prefs.getLong("lastSync", 0);
        Map<String, String> before = server.lastQuery("GetMovies");
        FetchVideoService.updateData(activity);
        // Right after a load the sync delay has not passed, so updateData leaves lastSync as it
        // was and sends no request; assertSame holds only if the server recorded no newer
        // GetMovies query.
        assertEquals(lastSync, prefs.getLong("lastSync", 0));
        assertSame(before, server.lastQuery("GetMovies"));

        // Backdating lastSync by 31 minutes puts it past the sync delay, so the next call fetches.
        prefs.edit().putLong("lastSync", System.currentTimeMillis() - 31 * 60000L).commit();
        FetchVideoService.updateData(activity);
        TestSupport.waitFor(() -> count(null) == 12);
        // The request carries a non-zero afterDate, so only newer titles are asked for, yet the
        // count returns to 12 because the deleted title is among them.
        assertEquals("1710000000000", server.lastQuery("GetMovies").get("afterDate"));
    }

    @Test
    public void encryptedBodyIsDecrypted() {
        server.setEncrypt(true);
        // Index 3 holds 101 just as in the plain load, so the encrypted body is parsed to
        // completion.
        assertEquals(101, (int) load().get(3));
        assertEquals(12, count(null));
    }

    @Test
    public void newDataVersionReplacesCatalogue() {
        load();
        ContentValues stray = new ContentValues();
        stray.put("key", "gone");
        stray.put("name", "Gone Title");
        stray.put("updated", 1L);
        resolver.insert(VideoContract.VideoEntry.CONTENT_URI, stray);
        // A dataVersion below the server's makes the next load a full replacement: the stored
        // version becomes 1, and the stray row, which the server never sent, is gone.
        prefs.edit().putLong("dataVersion", 0).commit();
        load();
        assertEquals("0", server.lastQuery("GetMovies").get("afterDate"));
        assertEquals(0, count("key = ?", "gone"));
        assertEquals(12, count(null));
        assertEquals(1, prefs.getLong("dataVersion", 0));
    }
}
