/*
 * Keeps a local copy of the remote movie catalogue in VideoProvider's table. Both public entry
 * points end in fetch. fetch first stamps the sync time, then reads the row count and the newest
 * updated value in one query, and then asks ApiService.getMovies for titles from 0 or from that
 * value. The result callback converts each JSON movie with toValues and bulk-inserts the batch.
 * Default shared preferences hold the last sync time and the data version of the last full load.
 */
package fenririo.adrama.data;

import fenririo.adrama.model.Callback;
import fenririo.adrama.service.ApiService;
import fenririo.adrama.service.RemoteConfig;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import org.json.JSONObject;

/**
 * Fills the video table from ApiService.getMovies through VideoProvider, so loaders see the rows.
 * The whole catalogue is loaded when the table is empty or the remote data version changed since
 * the last full load; otherwise only the titles updated after the newest stored one.
 */
public class FetchVideoService {
    /**
     * Data version of the last full load. It reads as -1 when nothing is stored, so the first run
     * always does a full load.
     */
    private static final String PREF_DATA_VERSION = "dataVersion";
    private static final String PREF_LAST_SYNC = "lastSync";

    private FetchVideoService() {
    }

    /**
     * Reports 6 and 50 while loading, 94 once stored and then 101; -1 alone when nothing could be
     * loaded into an empty table.
     */
    public static void initData(Activity activity, Callback<Integer> progress) {
        fetch(activity, progress);
    }

    /**
     * Updates the table at most once per remote sync delay.
     */
    public static void updateData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Minutes to milliseconds: a 30 minute sync delay gives 1,800,000 ms.
        long delay = RemoteConfig.getSyncDelayInMinutes() * 60000L;
        // A missing timestamp reads as 0, so the first call always fetches.
        if (System.currentTimeMillis() - preferences.getLong(PREF_LAST_SYNC, 0) < delay) {
            return;
        }
        fetch(context, progress -> {
        });
    }

    private static void fetch(Context context, Callback<Integer> progress) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The sync time is stored before the request, whatever its outcome, so updateData waits a
        // full delay before trying again.
        preferences.edit().putLong(PREF_LAST_SYNC, System.currentTimeMillis()).apply();
        ContentResolver resolver = context.getContentResolver();

        long count = 0;
        long lastUpdate = 0;
        // One row holding the count and the greatest updated value; both stay 0 if the cursor is
        // null or has no row.
        Cursor cursor = resolver.query(VideoContract.VideoEntry.CONTENT_URI,
                new String[]{"COUNT(*)", "MAX(updated)"}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getLong(0);
                lastUpdate = cursor.getLong(1);
            }
            cursor.close();
        }

        long dataVersion = RemoteConfig.getDataVersion();
        boolean empty = count == 0;
        boolean fullLoad = empty || preferences.getLong(PREF_DATA_VERSION, -1) != dataVersion;

        progress.run(6);
        // 0 asks for the whole catalogue. Otherwise lastUpdate asks only for titles updated after
        // the newest stored one.
        ApiService.getMovies(context, fullLoad ? 0 : lastUpdate, movies -> {
            progress.run(50);
            // An empty answer on a filled table is not an error: progress still ends with 94 and
            // 101.
            if (movies.length() > 0) {
                ContentValues[] values = new ContentValues[movies.length()];
                for (int i = 0; i < movies.length(); i++) {
                    values[i] = toValues(movies.optJSONObject(i));
                }
                // A new data version replaces the whole catalogue, dropping titles it no longer has.
                if (fullLoad && !empty) {
                    // The selection "1" matches every row.
                    resolver.delete(VideoContract.VideoEntry.CONTENT_URI, "1", null);
                }
                // An incremental load can bring keys already stored; the key column is unique
                // (VideoDbHelper).
                resolver.bulkInsert(VideoContract.VideoEntry.CONTENT_URI, values);
                if (fullLoad) {
                    // Stored only after a non-empty insert, so a full load that returned nothing
                    // leaves the old version and the next sync tries a full load again.
                    preferences.edit().putLong(PREF_DATA_VERSION, dataVersion).apply();
                }
            } else if (empty) {
                progress.run(-1);
                return;
            }
            progress.run(94);
            progress.run(101);
        });
    }

    /**
     * The opt methods turn missing fields into empty strings or 0 instead of throwing.
     */
    private static ContentValues toValues(JSONObject movie) {
        ContentValues values = new ContentValues();
        values.put("name", movie.optString("name"));
        values.put("category", movie.optString("category"));
        values.put("description", movie.optString("description"));
        values.put("key", movie.optString("key"));
        values.put("card_img", movie.optString("card_img"));
        values.put("release", movie.optLong("release"));
        values.put("updated", movie.optLong("updated"));
        values.put("production_year", movie.optInt("production_year"));
        return values;
    }
}
