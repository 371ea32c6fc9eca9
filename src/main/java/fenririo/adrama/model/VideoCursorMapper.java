/*
 * Leanback calls bindColumns when it gets a new cursor and bind for each row, so the indexes found
 * by name are reused for every row.
 */
package fenririo.adrama.model;

import android.database.Cursor;

import androidx.leanback.database.CursorMapper;

/**
 * Turns a row of the video table into a Video. The column indexes are looked up once per cursor.
 */
public class VideoCursorMapper extends CursorMapper {
    private int idIndex;
    private int keyIndex;
    private int nameIndex;
    private int categoryIndex;
    private int descriptionIndex;
    private int cardImageIndex;
    private int releaseIndex;

    @Override
    protected void bindColumns(Cursor cursor) {
        // getColumnIndex gives -1 for a column the projection lacks, so the query must include all
        // seven columns.
        idIndex = cursor.getColumnIndex("_id");
        keyIndex = cursor.getColumnIndex("key");
        nameIndex = cursor.getColumnIndex("name");
        categoryIndex = cursor.getColumnIndex("category");
        descriptionIndex = cursor.getColumnIndex("description");
        cardImageIndex = cursor.getColumnIndex("card_img");
        releaseIndex = cursor.getColumnIndex("release");
    }

    @Override
    protected Object bind(Cursor cursor) {
        // Only seven columns are read; updated and production_year are stored but not carried into
        // Video.
        return new Video(
                cursor.getLong(idIndex),
                cursor.getString(keyIndex),
                cursor.getString(nameIndex),
                cursor.getString(categoryIndex),
                cursor.getString(descriptionIndex),
                cursor.getString(cardImageIndex),
                cursor.getLong(releaseIndex));
    }
}
