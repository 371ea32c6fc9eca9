/*
 * Holds the content URI of the video table and builds a row's URI by appending its _id: id 42
 * gives .../video/42.
 */
package fenririo.adrama.data;

import android.content.ContentUris;
import android.net.Uri;

/**
 * The URIs of VideoProvider.
 */
public final class VideoContract {
    private VideoContract() {
    }

    public static final class VideoEntry {
        public static final Uri CONTENT_URI = Uri.parse("content://fenririo.adrama/video");

        private VideoEntry() {
        }

        public static Uri buildVideoUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
