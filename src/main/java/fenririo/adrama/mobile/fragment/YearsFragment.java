/*
 * Shows one horizontal row per production year, newest year first, each filled by its own
 * CursorLoader. A first loader with id -1 reads the distinct years for the current category. When
 * it finishes, it adds a row per year and starts a loader whose id is the year itself. The
 * loadedYears array records every year that has a row and whether it has been filled. Row
 * positions come from the year's position in that ascending-sorted array, counted from the end.
 */
package fenririo.adrama.mobile.fragment;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.adapter.HorizontalListAdapter;
import fenririo.adrama.model.HorizontalList;
import fenririo.adrama.service.RemoteConfig;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class YearsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{


    private HorizontalListAdapter adapter;
    /**
     * Negative so that it cannot equal any year, since each year's loader uses the year as its id.
     */
    private final int yearsLoaderId = -1;
    private boolean yearsLoaded = false;
    /**
     * Keys are years kept in ascending order. A value is true once that year's row has received a
     * cursor.
     */
    private final SparseBooleanArray loadedYears = new SparseBooleanArray();
    private String category;

    public YearsFragment() {
        this.category = RemoteConfig.getDefaultCategory();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout._mobile_fragment_horizontal_list, container, false);

        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.years));
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);

        adapter = new HorizontalListAdapter(getActivity(), new ArrayList<>());

        RecyclerView rvYearsList = view.findViewById(R.id.rvHorizontalList);
        rvYearsList.setHasFixedSize(true);
        rvYearsList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rvYearsList.setAdapter(adapter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Clearing the rows and state before the years loader restarts means a recreated view
        // starts from an empty list.
        category = preferences.getString("currentCategory", RemoteConfig.getDefaultCategory());
        adapter.clearItems();
        loadedYears.clear();
        yearsLoaded = false;

        // Prepare the loader.
        LoaderManager.getInstance(this)
                .restartLoader(yearsLoaderId, null, this);


        return view;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        String where = "";
        if (!category.equals(getString(R.string.category_all)))
            where = String.format("%s = %s", "category", DatabaseUtils.sqlEscapeString(category));

        // The same category filter applies here, so only years that have videos in the current
        // category become rows.
        if (id == yearsLoaderId) {
            return new CursorLoader(requireActivity(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    new String[]{"DISTINCT production_year"},
                    where,
                    null,
                    "production_year DESC");
        }
        String filter = "";
        if (!where.equals(""))
            filter = "AND ";
        filter += where;
        // Here the id is a year, for example 2020. It is passed as the argument for
        // "production_year= ?", with the category condition joined by AND when there is one.
        return new CursorLoader(requireActivity(),
                VideoContract.VideoEntry.CONTENT_URI,
                null,
                "production_year= ? " + filter,
                new String[]{String.valueOf(id)},
                "release DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();

        if (loaderId == yearsLoaderId) {
            if (yearsLoaded) {
                return;
            }
            // Set before the result is checked, so even an empty years list is taken as final and
            // later deliveries are ignored.
            yearsLoaded = true;
            if (cursor != null && cursor.moveToFirst()) {
                int columnId = cursor.getColumnIndex("production_year");
                loadedYears.clear();
                while (!cursor.isAfterLast()) {
                    int year = cursor.getInt(columnId);
                    // Years arrive newest first, but the array keeps its keys ascending. A row
                    // index is therefore derived from the key's position in the array.
                    loadedYears.append(year, false);
                    HorizontalList list = new HorizontalList(String.valueOf(year), null);
                    // The row is added before its loader starts, so each year has an adapter
                    // position by the time its data can arrive.
                    adapter.addItem(list);

                    // Prepare the loader.
                    LoaderManager.getInstance(this)
                            .restartLoader(year, null, this);
                    cursor.moveToNext();
                }
            }
        } else {
            // Only years from the latest years list have rows. Other ids have their cursor closed
            // and their loader destroyed.
            if (loadedYears.indexOfKey(loaderId) < 0) {
                // The loader has no year section any more
                cursor.close();
                LoaderManager.getInstance(this)
                        .destroyLoader(loaderId);
                return;
            }
            // Years are listed newest first, the array keeps them ascending
            int listIndex = loadedYears.size() - loadedYears.indexOfKey(loaderId) - 1;
            // The section is already filled with this cursor, so a repeated delivery is ignored.
            if (loadedYears.get(loaderId) && adapter.getItem(listIndex).getCursor() == cursor) {
                return;
            }
            // Marks the year filled, so the same cursor delivered again is skipped by the check
            // above.
            loadedYears.put(loaderId, true);

            // Empty years are hidden rather than removed, so the index arithmetic for the other
            // rows still holds.
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                adapter.updateItemCursor(listIndex, cursor);
                adapter.showItem(listIndex);
            } else {
                adapter.updateItemCursor(listIndex, null);
                adapter.hideItem(listIndex);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        int id = loader.getId();
        // The same reversal as in onLoadFinished: with years [2019, 2020, 2021], loader 2021 has
        // array index 2 and row index 0.
        int sectionIndex = loadedYears.size() - loadedYears.indexOfKey(id) - 1;
        adapter.updateItemCursor(sectionIndex, null);
    }

}
