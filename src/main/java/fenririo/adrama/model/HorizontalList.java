/*
 * Mutable pair of a row title and its cursor; the cursor is filled in later through setCursor.
 */
package fenririo.adrama.model;

import android.database.Cursor;

/**
 * A titled row of videos; the cursor is null until its loader delivers.
 */
public class HorizontalList {
    private String title;
    private Cursor cursor;

    public HorizontalList(String title, Cursor cursor) {
        this.title = title;
        this.cursor = cursor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /**
     * Only the reference is replaced; the previous cursor is not closed here.
     */
    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
    }
}
