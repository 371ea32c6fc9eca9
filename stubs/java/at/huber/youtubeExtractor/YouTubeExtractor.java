/*
 * Stand-in for the YouTube extractor library (package at.huber.youtubeExtractor, not served
 * here): extract GETs the link (OkHttp) on a background thread; its body is a JSON object of
 * itag (decimal string) -> stream URL. onExtractionComplete gets those streams on the main
 * thread, or null when the fetch or the parse fails or the list is empty.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class YouTubeExtractor {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * The context is ignored in this stub; the library keeps it and uses its cache directory.
     */
    public YouTubeExtractor(Context context) {
    }

    /** The stream list has no DASH or WebM entries to choose, so both flags have nothing to act on. */
    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        new Thread(() -> {
            SparseArray<YtFile> ytFiles = fetchStreams(youtubeLink);
            new Handler(Looper.getMainLooper()).post(() -> onExtractionComplete(ytFiles, null));
        }).start();
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    private static SparseArray<YtFile> fetchStreams(String link) {
        try (Response response = CLIENT.newCall(new Request.Builder().url(link).build()).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            JSONObject streams = new JSONObject(response.body().string());
            SparseArray<YtFile> ytFiles = new SparseArray<>();
            for (Iterator<String> itags = streams.keys(); itags.hasNext(); ) {
                String itag = itags.next();
                ytFiles.put(Integer.parseInt(itag), new YtFile(streams.getString(itag)));
            }
            return ytFiles.size() > 0 ? ytFiles : null;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
