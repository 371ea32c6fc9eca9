/*
 * Exercises the video content provider through a ContentResolver: inserts, bulk inserts, updates
 * and deletes on the videos URI, MIME types, search suggestions, and the URIs and calls it
 * refuses. video() builds one row for these calls. names() reads a query back as one ";"-joined
 * string sorted by name, so a whole result compares in a single assertion. Each test starts from
 * an empty table, which is why the first insert gets id 1.
 */
package fenririo.adrama.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoProviderTest {
    private static final Uri VIDEOS = VideoContract.VideoEntry.CONTENT_URI;
    /**
     * Search suggestions use the standard search_suggest_query path under the provider's
     * authority.
     */
    private static final Uri SUGGEST = Uri.parse("content://fenririo.adrama/search/search_suggest_query");
    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static ContentValues video(String key, String name, String description) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("name", name);
        values.put("description", description);
        values.put("category", "Drama");
        values.put("updated", 1L);
        return values;
    }

    private String names(Uri uri, String selection, String... args) {
        StringBuilder names = new StringBuilder();
        // Ordering by name makes the joined string independent of insertion order; an empty result
        // yields "".
        try (Cursor cursor = resolver.query(uri, null, selection, args, "name")) {
            while (cursor.moveToNext()) {
                names.append(cursor.getString(cursor.getColumnIndexOrThrow("name"))).append(';');
            }
        }
        return names.toString();
    }

    @Test
    public void insertBulkInsertQueryUpdateDeleteAndTypes() {
        // The returned URI carries the new row's id, which is 1 on an empty table.
        assertEquals(VideoContract.VideoEntry.buildVideoUri(1), resolver.insert(VIDEOS, video("a", "Alpha", "First")));
        // Key "a" appears again in the batch, so bulkInsert still counts 2 rows, but the second
        // "a" replaces Alpha instead of adding a third row.
        assertEquals(2, resolver.bulkInsert(VIDEOS, new ContentValues[]{
                video("b", "Beta", "Second"), video("a", "Alpha Again", "Replaced")}));
        assertEquals("Alpha Again;Beta;", names(VIDEOS, null));

        ContentValues description = new ContentValues();
        description.put("description", "Changed");
        // update returns the number of rows changed, here only the row with key "b".
        assertEquals(1, resolver.update(VIDEOS, description, "key = ?", new String[]{"b"}));
        assertEquals("Beta;", names(VIDEOS, "description = ?", "Changed"));
        assertEquals(1, resolver.delete(VIDEOS, "key = ?", new String[]{"b"}));
        assertEquals("Alpha Again;", names(VIDEOS, null));

        assertEquals("vnd.android.cursor.dir/fenririo.adrama.video", resolver.getType(VIDEOS));
        // An item URI such as buildVideoUri(5) reports the same directory type as the table URI,
        // while the suggestion path reports the standard suggestion type.
        assertEquals("vnd.android.cursor.dir/fenririo.adrama.video", resolver.getType(VideoContract.VideoEntry.buildVideoUri(5)));
        assertEquals(SearchManager.SUGGEST_MIME_TYPE, resolver.getType(SUGGEST));
    }

    @Test
    public void searchSuggestionsMatchNameOrDescription() {
        Uri harbour = resolver.insert(VIDEOS, video("h", "Harbour Lights", "A ferry captain"));
        resolver.insert(VIDEOS, video("p", "Paper Dragon", "A folded dragon"));

        // The search term is passed as the first selection argument; upper-case "HARBOUR" matching
        // "Harbour Lights" shows that the match ignores case.
        try (Cursor cursor = resolver.query(SUGGEST, null, null, new String[]{"HARBOUR"}, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // The suggestion's intent data id is the row id from the inserted URI, so a picked
            // suggestion leads back to that row.
            assertEquals(harbour.getLastPathSegment(), cursor.getString(
                    cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
            assertEquals("Harbour Lights", cursor.getString(
                    cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        // "folded" appears only in Paper Dragon's description, so descriptions are searched too.
        assertEquals("Paper Dragon;", names(SUGGEST, null, "folded"));
        // When both a path segment and an argument are given, the argument wins: "ferry" selects
        // Harbour Lights although the path says "dragon".
        assertEquals("Harbour Lights;", names(Uri.withAppendedPath(SUGGEST, "dragon"), null, "ferry"));
        // With no argument every row is suggested; a term matching nothing gives an empty cursor.
        assertEquals("Harbour Lights;Paper Dragon;", names(SUGGEST, null));
        assertEquals("", names(SUGGEST, null, "zebra"));
    }

    @Test
    public void unknownUriAndDeleteWithoutSelectionAreRefused() {
        resolver.insert(VIDEOS, video("a", "Alpha", "First"));
        Uri unknown = Uri.parse("content://fenririo.adrama/movies");
        // Unknown paths and an insert on an item URI throw UnsupportedOperationException, and so
        // does a delete with a null selection, which would otherwise empty the table.
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(unknown, null, null, null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(unknown, video("b", "Beta", "")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(VideoContract.VideoEntry.buildVideoUri(1), video("b", "Beta", "")));
        assertThrows(UnsupportedOperationException.class, () -> resolver.bulkInsert(unknown, new ContentValues[]{video("b", "Beta", "")}));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(unknown, video("a", "A", ""), "1", null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(unknown, "1", null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(VIDEOS, null, null));
        // Alpha is still there, so none of the refused calls changed the table.
        assertEquals("Alpha;", names(VIDEOS, null));
    }
}
