/*
 * Opens video.db at schema version 1 and builds the single video table when the database is first
 * created.
 */
package fenririo.adrama.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the video table that VideoProvider serves. The key is unique, so inserting a title
 * again with CONFLICT_REPLACE replaces it.
 */
public class VideoDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "video.db";
    /**
     * Raising this number makes onUpgrade drop and recreate the table on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    public VideoDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is the row id that VideoCursorMapper reads. key identifies a title and must be
        // present and unique. release holds the epoch milliseconds that Video.getRelease returns.
        db.execSQL("CREATE TABLE video ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL, "
                + "category TEXT, "
                + "description TEXT, "
                + "key TEXT UNIQUE NOT NULL, "
                + "card_img TEXT, "
                + "release INTEGER, "
                + "updated INTEGER, "
                + "production_year INTEGER)");
    }

    /**
     * The table is only a copy of the server's catalogue, so an upgrade drops it and the next
     * sync fills it again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS video");
        onCreate(db);
    }
}
