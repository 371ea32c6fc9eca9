/*
 * Keeps per-show viewing history and favorites in the default SharedPreferences. The history is
 * one JSON object stored under WATCHING_LIST and keyed by server id. Each entry holds LATEST_AT
 * (epoch seconds), CURRENT_EP and "ep_N" playback positions in milliseconds. saveWatching writes
 * it back and also mirrors an encrypted copy to a file on external storage when write permission
 * is held. getWatching restores from that file the first time the preference key is absent. The
 * number of shows kept is capped by RemoteConfig.getItemsInRow(), and the least recently watched
 * show is evicted first. Dialog helpers use the stored positions to offer resume, restart or next
 * episode.
 */
package fenririo.adrama.util;

import fenririo.adrama.R;
import fenririo.adrama.model.Callback;
import fenririo.adrama.service.RemoteConfig;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoHelper {

    /**
     * Static helpers only; no instances.
     */
    private VideoHelper() {
    }

    /**
     * Without write permission, or on any failure, the backup is skipped and only the preference
     * copy is kept.
     */
    private static void backupWatchingList(final Context context, JSONObject watching) {
        if (hasStoragePermission(context)) {
            try {
                String watchingList = Crypt.encrypt("CHANGE_ME_16CHAR", watching.toString());

                String filePath = getWatchingFilePath(context);

                AppUtils.writeTextFile(filePath, watchingList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds, and shows hours only when non-zero.
     * Example: 3,725,000 ms gives hours 1, minutes 62-60=2 and seconds 3725-120-3600=5, so
     * "01:02:05"; 125,000 ms gives "02:05".
     */
    private static String formatTime(long millisecond) {
        long hours = millisecond / (60 * 60 * 1000);
        long minutes = millisecond / (60 * 1000) - 60 * hours;
        long seconds = millisecond / 1000 - 60 * minutes - 60 * 60 * hours;

        StringBuilder time = new StringBuilder();
        if (hours > 0) {
            time.append(hours < 10 ? "0" + hours : hours);
            time.append(":");
        }

        time.append(minutes < 10 ? "0" + minutes : minutes);
        time.append(":");
        time.append(seconds < 10 ? "0" + seconds : seconds);

        return time.toString();
    }

    /**
     * Returns the saved position rewound by 3 seconds, so 65,000 ms becomes 62,000 ms. Positions
     * of 3,000 ms or less are returned unchanged. An unknown server id throws JSONException, which
     * yields 0.
     */
    private static long getResumePosition(Context context, String serverId, int episodeNum) {
        try {
            JSONObject watching = getWatching(context);

            if (watching.getJSONObject(serverId).has("ep_" + episodeNum)) {
                long pos = watching.getJSONObject(serverId).getLong("ep_" + episodeNum);

                if (pos > 3 * 1000) {
                    pos -= (3 * 1000);
                }

                return pos;
            }
        } catch (JSONException e) {
            return 0;
        }

        return 0;
    }

    /**
     * The backup file is overwritten with an empty object too, so a later restore cannot bring the
     * old history back.
     */
    public static void clearWatchingList(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("WATCHING_LIST", "{}")
                .apply();

        backupWatchingList(context, new JSONObject());
    }

    /**
     * Builds "ad_<url>_<episode>". extractExternalKey reverses this by splitting at the last
     * underscore, so the url may itself contain underscores.
     */
    public static String createExternalKey(String url, int episodeNum) {
        return "ad_" + url + "_" + episodeNum;
    }

    /**
     * Linear scan for the smallest LATEST_AT; on a tie the key seen first wins. The map must hold
     * at least one timestamped entry, otherwise get(0) throws. updateWatching always satisfies
     * this, since it inserts before calling.
     */
    private static String findOldestKey(JSONObject watching) throws JSONException {
        List<String> keys = getListKeyWatching(watching);

        String oldestKey = keys.get(0);
        long oldestLatestAt = watching.getJSONObject(keys.get(0)).getLong("LATEST_AT");

        for (int i = 1; i < keys.size(); ++i) {
            if (oldestLatestAt > watching.getJSONObject(keys.get(i)).getLong("LATEST_AT")) {
                oldestLatestAt = watching.getJSONObject(keys.get(i)).getLong("LATEST_AT");
                oldestKey = keys.get(i);
            }
        }

        return oldestKey;
    }

    public static void displayGoToEpisodeDialog(final Context context, int totalEpisodes, final Callback<Integer> listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_numeric_input);

        final TextView txtTitle = dialog.findViewById(R.id.txtTitle);
        txtTitle.setTextColor(ContextCompat.getColor(context,
                AppUtils.isTvDevices(context) ? android.R.color.white : R.color.primary_light));
        txtTitle.setText(context.getString(R.string.go_to_episode));

        final EditText input = dialog.findViewById(R.id.edtValue);

        final String message = context.getString(R.string.message_go_to_episode, 1, totalEpisodes);
        input.setTextColor(ContextCompat.getColor(context,
                AppUtils.isTvDevices(context) ? android.R.color.white : R.color.primary_text));
        input.setHint(message);
        // Out-of-range numbers are handled exactly like non-numeric text. With 12 episodes,
        // entering 0 or 13 shows the hint as a toast, keeps the dialog open and returns false.
        input.setOnEditorActionListener((textView, i, keyEvent) -> {
            try {
                int value = Integer.parseInt(input.getText().toString());
                if (value <= 0 || value > totalEpisodes) {
                    throw new NumberFormatException();
                }
                listener.run(value);
                dialog.dismiss();

                return true;
            } catch (NumberFormatException e) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
            return false;
        });
        // The soft keyboard is forced visible once the field gains focus.
        input.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });

        dialog.show();
    }

    /**
     * The callback always receives [episode, startMs].
     */
    public static void displayWatchingDialog(final Context context, final String serverId, int totalEpisodes,
                                             final int episodeNum, final Callback<List<Integer>> listener) {
        final long resumePos = getResumePosition(context, serverId, episodeNum);

        // Positions of 10 seconds or less skip the dialog. For example, a stored 12,000 ms becomes
        // 9,000 ms, so playback starts at 0.
        if (resumePos <= 10 * 1000) {
            listener.run(Arrays.asList(episodeNum, 0));
        } else {
            List<String> options = new ArrayList<>();
            options.add(context.getString(R.string.resume_from, formatTime(resumePos)));
            options.add(context.getString(R.string.start_from));

            // The "next episode" row exists only when the total is known and this is not the last
            // episode. So position 2 can only be clicked when it is present.
            if (totalEpisodes > 0 && episodeNum < totalEpisodes) {
                options.add(context.getString(R.string.next_episode, episodeNum + 1));
            }

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_continue_watch);

            ListView listView = dialog.findViewById(R.id.lsvItem);
            TextView txtTitle = dialog.findViewById(R.id.txtTitle);

            int color;

            // TV devices get a colored selector and divider and a white title; other devices only
            // recolor the title.
            if (AppUtils.isTvDevices(context)) {
                listView.setSelector(R.color.primary_light);
                listView.setDivider(new ColorDrawable(ContextCompat.getColor(context, R.color.primary_light)));

                color = ContextCompat.getColor(context, android.R.color.white);
            } else {
                color = ContextCompat.getColor(context, R.color.primary_light);
            }
            txtTitle.setTextColor(color);
            txtTitle.setText(context.getString(R.string.selected_episode, episodeNum));

            ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, options);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener((adapterView, view, position, id) -> {
                if (position == 0) {
                    listener.run(Arrays.asList(episodeNum, (int) resumePos));
                } else if (position == 1) {
                    listener.run(Arrays.asList(episodeNum, 0));
                } else if (position == 2) {
                    listener.run(Arrays.asList(episodeNum + 1, 0));
                }
                dialog.dismiss();
            });

            dialog.show();
        }
    }

    /**
     * The backup file lives in a folder named after the app_name string at the root of external
     * storage.
     */
    private static String getWatchingFilePath(final Context context) {
        return Environment.getExternalStorageDirectory() + File.separator + context.getString(R.string.app_name)
                + "/watching_data.txt";
    }

    /**
     * Returns null for keys without the prefix or with a non-numeric tail. "ad_show_x_3" gives
     * ("show_x", 3), while "ad_5" makes substring(3, 2) throw and yields null.
     */
    public static Pair<String, Integer> extractExternalKey(String key) {
        try {
            if (key.startsWith("ad_")) {
                int i = key.lastIndexOf('_');

                return Pair.create(key.substring(3, i), Integer.parseInt(key.substring(i + 1)));
            }
        } catch (Exception ignore) { }

        return null;
    }

    private static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns 0 both for unknown shows and for entries without CURRENT_EP.
     */
    public static int getCurrentEpisode(Context context, String serverId) {
        try {
            JSONObject watching = getWatching(context);

            if (watching.getJSONObject(serverId).has("CURRENT_EP")) {
                return watching.getJSONObject(serverId).getInt("CURRENT_EP");
            }
        } catch (JSONException e) {
            return 0;
        }

        return 0;
    }

    /**
     * Returns a copy, because the set returned by getStringSet must not be modified; callers may
     * edit the result freely.
     */
    public static Set<String> getFavorite(final Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Set<String> favorite = sharedPreferences.getStringSet("FAVORITE_LIST", new HashSet<>());

        return new HashSet<>(favorite);
    }

    /**
     * Entries lacking LATEST_AT are logged and left out, so they are never chosen for eviction and
     * not counted toward the cap. The resulting keys are ordered newest first.
     */
    public static List<String> getListKeyWatching(JSONObject watching) {
        List<MovieToSort> movies = new ArrayList<>();

        if (watching.length() > 0) {
            Iterator<String> keys = watching.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    movies.add(new MovieToSort(key, watching.getJSONObject(key).getLong("LATEST_AT")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }

        // most recently watched first
        Collections.sort(movies, (a, b) -> a.latestAt - b.latestAt > 0 ? -1 : 1);

        List<String> keys = new ArrayList<>();

        for (int i = 0; i < movies.size(); ++i) {
            keys.add(movies.get(i).key);
        }

        return keys;
    }

    /**
     * Restore is attempted only while the key is absent. apply() updates the in-memory preferences
     * at once, so the getString below already sees restored data. Unparseable JSON falls back to
     * an empty object.
     */
    public static JSONObject getWatching(final Context context) {
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

            if (!sharedPreferences.contains("WATCHING_LIST")) {
                restoreWatchingList(context);
            }

            String watchingList = sharedPreferences.getString("WATCHING_LIST", "{}");

            return new JSONObject(watchingList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return new JSONObject();
    }

    /**
     * A missing entry or missing state counts as 4. States 4 and 5 mean not available offline;
     * every other value counts as downloaded.
     */
    public static boolean isDownloaded(JSONObject downloads, String streamLink) {
        if (downloads == null) {
            return false;
        }

        JSONObject downloadedDict = downloads.optJSONObject(streamLink);
        int state = downloadedDict != null ? downloadedDict.optInt("state", 4): 4;

        return isOfflineValid(state);
    }

    public static boolean isFavorite(final Context context, String serverId) {
        return getFavorite(context).contains(String.valueOf(serverId));
    }

    public static boolean isOfflineValid(int state) {
        switch (state) {
            case 4:
            case 5:
                return false;

            default:
                return true;
        }
    }

    /**
     * Mutates watching in place; earlier "ep_N" positions of the show are kept.
     */
    private static void updateWatching(JSONObject watching, String serverId, int episodeNum, long resumePos) throws JSONException {
        JSONObject oneWatch;

        if (watching.has(serverId)) {
            oneWatch = watching.getJSONObject(serverId);
        } else {
            oneWatch = new JSONObject();
        }

        oneWatch.put("LATEST_AT", System.currentTimeMillis() / 1000);
        oneWatch.put("CURRENT_EP", episodeNum);
        oneWatch.put("ep_" + episodeNum, resumePos);

        // Keys are listed before the insert so a new show is not counted yet. With a cap of 10 and
        // 10 shows stored, a new show makes 11 entries. Then the oldest entry is removed, which is
        // normally not the new one, since its LATEST_AT is now.
        List<String> keys = getListKeyWatching(watching);

        watching.put(serverId, oneWatch);

        if (!keys.contains(serverId) && keys.size() >= RemoteConfig.getItemsInRow()) {
            watching.remove(findOldestKey(watching));
        }
    }

    private static void restoreWatchingList(final Context context) {
        if (hasStoragePermission(context)) {
            try {
                String watchingList = AppUtils.readTextFile(getWatchingFilePath(context));

                // Uses the same key as backupWatchingList. If decryption or reading fails, the
                // preference key stays absent and the next getWatching tries again.
                watchingList = Crypt.decrypt("CHANGE_ME_16CHAR", watchingList);

                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putString("WATCHING_LIST", watchingList)
                        .apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Read-modify-write of the whole JSON. Preferences are written first, then the external
     * backup.
     */
    public static void saveWatching(final Context context, String serverId, int episodeNum, long resumePos) {
        try {
            JSONObject watching = getWatching(context);

            updateWatching(watching, serverId, episodeNum, resumePos);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("WATCHING_LIST", watching.toString());
            editor.apply();

            backupWatchingList(context, watching);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removing before the optional add lets one method both add and remove. Adding an existing url
     * leaves a single copy.
     */
    public static void setFavorite(final Context context, String url, boolean addToFavorite) {
        Set<String> favoriteList = getFavorite(context);

        favoriteList.remove(url);

        if (addToFavorite) {
            favoriteList.add(url);
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("FAVORITE_LIST", favoriteList);
        editor.apply();
    }

    /**
     * Pairs a history key with its LATEST_AT so getListKeyWatching can sort keys by recency.
     */
    private static class MovieToSort {
        private String key;
        private long latestAt;

        MovieToSort(String key, long latestAt) {
            this.key = key;
            this.latestAt = latestAt;
        }

    }

}
