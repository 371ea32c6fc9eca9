package fenririo.adrama.mobile.adapter;

import android.database.Cursor;
import android.database.DataSetObserver;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Based on a CursorAdapter to work with RecyclerView
 *
 * @param <VH> ViewHolder
 */
public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Cursor cursor;
    private final int rowIdColumn;
    private boolean dataValid;

    /**
     * A null cursor is allowed: the adapter then reports zero items and rowIdColumn is -1. The
     * cursor is final and never swapped.
     */
    CursorRecyclerViewAdapter(Cursor cursor) {
        this.cursor = cursor;
        dataValid = (cursor != null);
        // getColumnIndex gives -1 when the cursor has no _id column.
        rowIdColumn = dataValid ? cursor.getColumnIndex("_id") : -1;
        DataSetObserver dataSetObserver = new NotifyingDataSetObserver();
        if (cursor != null)
            cursor.registerDataSetObserver(dataSetObserver);
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null)
            return cursor.getCount();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 when the data is invalid or the position cannot be reached.
        if (dataValid && cursor != null && cursor.moveToPosition(position))
            return cursor.getLong(rowIdColumn);
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        if (!dataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        // The shared cursor is positioned here, so subclasses read the current row rather than
        // moving it themselves.
        if (!cursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        onBindViewHolder(holder, cursor);
    }

    /**
     * Method to bind the cursor data to each item row's viewholder views.
     *
     * @param holder The ViewHolder instance corresponding to the required position
     * @param cursor The source cursor with data to populate the given ViewHolder.
     */
    public abstract void onBindViewHolder(VH holder, Cursor cursor);

    @Override
    public void setHasStableIds(boolean hasStableIds) {
        // The argument is ignored and stable ids are always on, so getItemId must return a
        // distinct _id per row.
        super.setHasStableIds(true);
    }

    /**
     * A {@link DataSetObserver} that marks the data valid or invalid and refreshes the list
     * whenever the cursor changes.
     */
    private class NotifyingDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // onChanged follows a requery and marks data valid. onInvalidated follows a deactivate
            // or close and makes the list show zero items.
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }
}
