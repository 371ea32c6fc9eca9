/*
 * Displays a vertical series of titled rows, each holding its own horizontal RecyclerView fed by a
 * VideoAdapter over that row's cursor. Rows are hidden and shown by position rather than removed.
 * The hidden positions are kept in a list that onBindViewHolder checks, so the item list and its
 * positions stay unchanged. Cursor swaps go through updateItemCursor, which stores the new cursor
 * on the item and rebinds that one row.
 */
package fenririo.adrama.mobile.adapter;

import fenririo.adrama.R;
import fenririo.adrama.model.HorizontalList;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class HorizontalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Activity activity;
    private final List<HorizontalList> items;
    /**
     * Holds positions, not items. Items are only appended or cleared all at once, so a stored
     * position keeps pointing at the same row until clearItems resets both lists.
     */
    private List<Integer> hiddenItems;

    public HorizontalListAdapter(Activity activity, List<HorizontalList> items) {
        this.activity = activity;
        // The caller's list is stored by reference, so addItem and clearItems change that same
        // list.
        this.items = items;
        hiddenItems = new ArrayList<>();
    }

    public void addItem(HorizontalList item) {
        items.add(item);
        // notifyDataSetChanged rebinds every row, and each bind builds a new inner adapter.
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
        hiddenItems = new ArrayList<>();
        notifyDataSetChanged();
    }

    public HorizontalList getItem(int position) {
        // Out-of-range positions, including -1, return null instead of throwing, and
        // updateItemCursor relies on that to ignore bad positions.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void hideItem(int position) {
        // The check keeps at most one entry per position, so a single showItem call is enough to
        // unhide the row.
        if (!hiddenItems.contains(position)) {
            hiddenItems.add(position);
            notifyItemChanged(position);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final ViewHolder viewHolder = (ViewHolder) holder;
        viewHolder.list = items.get(position);
        viewHolder.txtTitle.setText(viewHolder.list.getTitle());
        // A new layout manager and VideoAdapter are created on every bind, which is how a cursor
        // replaced by updateItemCursor reaches the inner list.
        viewHolder.recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        viewHolder.recyclerView.setAdapter(new VideoAdapter(activity, viewHolder.list.getCursor()));

        // Both branches set visibility, because a recycled holder may come from a row that was in
        // the other state.
        if (hiddenItems.contains(position)) {
            viewHolder.txtTitle.setVisibility(View.GONE);
            viewHolder.recyclerView.setVisibility(View.GONE);
        } else {
            viewHolder.txtTitle.setVisibility(View.VISIBLE);
            viewHolder.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @NonNull
    @Override
    public HorizontalListAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout._mobile_horizontal_list_item, parent, false);

        return new ViewHolder(view);
    }

    public void showItem(int position) {
        if (hiddenItems.contains(position)) {
            // remove by value, not by index
            hiddenItems.remove(Integer.valueOf(position));
            notifyItemChanged(position);
        }
    }

    public void updateItemCursor(int position, Cursor cursor) {
        HorizontalList item = getItem(position);
        if (item != null) {
            item.setCursor(cursor);
            notifyItemChanged(position);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final RecyclerView recyclerView;
        public final TextView txtTitle;

        HorizontalList list;

        public ViewHolder(View view) {
            super(view);
            txtTitle = view.findViewById(R.id.txtTitle);
            recyclerView = view.findViewById(R.id.recyclerView);
        }
    }
}
