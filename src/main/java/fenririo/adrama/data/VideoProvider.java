/*
 * Exposes the app's SQLite "video" table through a content provider, using a static UriMatcher to
 * sort incoming URIs. The collection URI supports query, insert, bulk insert, update and delete
 * directly on the table. Search-suggestion URIs instead run a LIKE search over name and
 * description through a shared SQLiteQueryBuilder, whose projection map renames columns for the
 * search UI. onCreate must run first, because every operation uses the database helper and content
 * resolver it stores. Writes that change rows notify observers of the request URI, and each
 * returned cursor is registered on its URI so it learns of later changes.
 */
package fenririo.adrama.data;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.HashMap;

/**
 * Defines a ContentProvider for video database. This class handles the
 * query/insert requests to the database.
 */
public class VideoProvider extends ContentProvider {

    // matcher that analyzes the URI given as an argument against the pattern
    private static final UriMatcher uriMatcher = createUriMatcher();

    // specifies the set of columns to return in query results
    private static final HashMap<String, String> projectionMap = createProjectionMap();

    // builder for making the query
    private static final SQLiteQueryBuilder queryBuilder =
            new SQLiteQueryBuilder();
    static {
        // Only the suggestion search uses this builder; collection queries call the database
        // directly and bypass the projection map.
        queryBuilder.setTables("video");
        // With a projection map set, each requested column is rewritten to its map value, so
        // asking for the suggestion text column selects the name column under that alias.
        queryBuilder.setProjectionMap(projectionMap);
    }

    // SQL statement to return all of the columns listed
    private static final String[] projection = {
            "_id",
            "name",
            "category",
            "description",
            "key",
            "card_img",
            "release",
            "updated",
            "production_year",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
    };

    // constant identifiers for the URI matcher
    private static final int VIDEOS = 1;
    private static final int VIDEO_ID = 2;
    private static final int SEARCH_SUGGEST = 3;
    private static final int REFRESH_SHORTCUT = 4;

    // necessary for using helper
    private VideoDbHelper dbHelper;

    // necessary for notifying changes
	private ContentResolver contentResolver;

    /**
     * Table columns map to themselves, while the search columns map to "column AS alias"
     * expressions; for example, the suggestion text column becomes "name AS" that column, so the
     * suggestion cursor carries the column names the search framework reads.
     */
    private static HashMap<String, String> createProjectionMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("_id", "_id");
        map.put("name", "name");
        map.put("category", "category");
        map.put("description", "description");
        map.put("key", "key");
        map.put("card_img", "card_img");
        map.put("release", "release");
        map.put("updated", "updated");
        map.put("production_year", "production_year");

        // Add the columns used by the SearchDialog
        map.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "name" + " AS " +
                        SearchManager.SUGGEST_COLUMN_TEXT_1);
        // The same _id is exposed under two aliases, as the intent data id here and as the
        // shortcut id below, so one row id fills both suggestion roles.
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "_id" + " AS " +
                        SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID,
                "_id" + " AS " +
                        SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);

        return map;
    }

    /**
     * A URI that fits none of these patterns yields NO_MATCH, which every operation below sends to
     * its default branch; the method is package-visible so the mapping can be checked without a
     * provider instance.
     */
    @VisibleForTesting
    static UriMatcher createUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "fenririo.adrama";

        matcher.addURI(authority, "video", VIDEOS);
        matcher.addURI(authority, "video" + "/*", VIDEO_ID);

        // to get search suggestions: content://fenririo.adrama/search/search_suggest_query/<QUERY>
        matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGEST);
        // The bare suggest path and the path with a trailing query segment both map to
        // SEARCH_SUGGEST; query() takes the search text from selectionArgs in both cases, not from
        // the segment.
        matcher.addURI(authority, "search/" + SearchManager.SUGGEST_URI_PATH_QUERY
                + "/*", SEARCH_SUGGEST);
        return matcher;
    }

    /**
     * Performs a search across multiple videos based on the given query.
     * It searches both the name and description of a video.
     *
     * @param query The text to be searched for among the videos data.
     * @return The cursor across multiple movies that match the query or an
     * empty cursor.
     */
    private Cursor searchVideos(String query) {
        query = query.toLowerCase(); // search videos data as if searching lower case strings
        // The term is wrapped in % wildcards for both columns, so "Love" becomes "%love%" and
        // matches any row whose name or description contains it. An empty term gives "%%", which
        // matches every row with a non-null value in either column. Binding through ? keeps quotes
        // in the term from being parsed as SQL.
        final String where = "name" + " LIKE ? OR " +
                "description" + " LIKE ?";
        final String[] selectionArgs = new String[]{
                '%' + query + '%',
                '%' + query + '%'
        };

        // No grouping, having or ORDER BY is given, so rows arrive in whatever order SQLite
        // returns them.
        return queryBuilder.query(dbHelper.getReadableDatabase(),
                projection,
                where,
                selectionArgs,
                null,
                null,
                null);
    }

    /**
     * All values are inserted in one transaction. With CONFLICT_REPLACE, a row that clashes on a
     * unique constraint replaces the existing row and still counts as inserted. If any insert
     * throws, endTransaction runs without setTransactionSuccessful, so the whole batch is rolled
     * back and no notification is sent.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        int numInserted = 0;

        switch (uriMatcher.match(uri)) {
            case VIDEOS:
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                // begin a transaction to perform bulk insert
                db.beginTransaction();
                try{
                    for (ContentValues value : values) {
                        long newID = db.insertWithOnConflict("video", null, value,
                                SQLiteDatabase.CONFLICT_REPLACE);
                        // insertWithOnConflict returns -1 for a row it could not write; that row
                        // is left out of the count and the batch continues.
                        if (newID != -1) {
                            numInserted++;
                        }
                    }
                    db.setTransactionSuccessful();
                }finally {
                    db.endTransaction();
                }

                // notify insertion to content observers
                contentResolver.notifyChange(uri, null);
                break;
            // ContentProvider's default bulkInsert calls insert() once per value, and insert()
            // throws for any URI other than the collection.
            default:
                // if matcher doesn't match any of the constant identifiers above, then delegate insert
                numInserted = super.bulkInsert(uri, values);
                break;
        }

        return numInserted;
    }

    /**
     * A null selection is rejected before the URI is even matched, because SQLiteDatabase.delete
     * with a null where clause removes every row. Only the collection URI is accepted, and
     * observers are notified only when at least one row was deleted.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        if(selection == null)
            throw new UnsupportedOperationException("Cannot delete without selection specified.");

        switch (uriMatcher.match(uri)) {
            case VIDEOS:
                final SQLiteDatabase db = dbHelper.getWritableDatabase();
                count = db.delete("video", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        if (count != 0)
            contentResolver.notifyChange(uri, null);

        return count;
    }

    /**
     * The collection and single-item patterns both report the directory MIME type, while
     * suggestion URIs report SearchManager's suggestion type.
     */
    @Override
    public String getType(@NonNull Uri uri) {
        switch (uriMatcher.match(uri)) {
            case VIDEOS:
            case VIDEO_ID:
                return "vnd.android.cursor.dir/fenririo.adrama.video";
            case SEARCH_SUGGEST:
                return SearchManager.SUGGEST_MIME_TYPE;
            case REFRESH_SHORTCUT:
                return SearchManager.SHORTCUT_MIME_TYPE;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Only the collection URI is accepted. SQLiteDatabase.insert returns -1 on failure, and that
     * case becomes an SQLException here. A positive row id yields the item URI from VideoContract,
     * while observers are notified on the collection URI that was passed in.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        if (uriMatcher.match(uri) != VIDEOS)
            throw new UnsupportedOperationException("Unknown uri: " + uri);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowID = db.insert("video", null, values);
        if (rowID > 0) {
            Uri entryUri = VideoContract.VideoEntry.buildVideoUri(rowID);
            contentResolver.notifyChange(uri, null);
            return entryUri;
        }else{
            throw new SQLException("Failed to insert row into " + uri);
        }
    }

    /**
     * The system calls this before any other provider method, and it stores the resolver and
     * helper that every method dereferences; returning true reports that the provider loaded.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        contentResolver = context.getContentResolver();
        dbHelper = new VideoDbHelper(context);
        return true;
    }

    /**
     * The projection parameter hides the static projection field here, so the collection branch
     * uses the caller's columns. The suggestion branch ignores the caller's projection, selection
     * and sort order, and passes only the first selection argument, or "" when there is none.
     * Setting the notification URI lets the notifyChange calls made by writes on that URI reach
     * the cursor.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor result;
        switch (uriMatcher.match(uri)) {
            case VIDEOS:
                result = dbHelper.getReadableDatabase().query(
                        "video",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            case SEARCH_SUGGEST:
                result = searchVideos(selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : "");
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        result.setNotificationUri(contentResolver, uri);
        return result;
    }

    /**
     * Only the collection URI is accepted, and the selection is passed through unchanged, so a
     * null selection updates every row. Observers are notified only when the count is non-zero.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        int count;
        switch (uriMatcher.match(uri)) {
            case VIDEOS:
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                count = db.update(
                        "video",
                        values,
                        selection,
                        selectionArgs
                );
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if(count != 0)
            contentResolver.notifyChange(uri, null);

        return count;
    }
}
