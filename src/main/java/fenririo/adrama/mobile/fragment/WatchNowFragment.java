/*
 * Builds the "watch now" screen as a vertical list of horizontal rows, one per section, each
 * filled by its own CursorLoader over the video content URI. onCreateView reads the current
 * category from preferences. For a single category it builds four fixed sections: watching,
 * updated, newest and suggestion. For the "all" category it first loads the distinct category
 * names and then builds the watching row plus one row per category. The cursors SparseArray links
 * loader ids to adapter rows, and it must be kept in step with the adapter's item order. onResume
 * restarts only the watching loader when the most recent watched key has changed.
 */
package fenririo.adrama.mobile.fragment;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.adapter.HorizontalListAdapter;
import fenririo.adrama.model.HorizontalList;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.VideoHelper;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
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
import java.util.List;

public class WatchNowFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{


    // Loader ids of the fixed sections
    private static final int INDEX_WATCHING = 0;
    private static final int INDEX_UPDATED = 1;
    private static final int INDEX_NEWEST = 2;
    private static final int INDEX_SUGGESTION = 3;
    /**
     * Not a row of its own: this loader only lists the distinct categories, and its result drives
     * rebuildSections.
     */
    private static final int INDEX_ALL_CATEGORIES = 4;

    private HorizontalListAdapter adapter;
    /**
     * Keyed by loader id and kept sorted ascending by SparseArray, so a key's position is also its
     * row position in the adapter. A key with a null value is a row whose data has not arrived
     * yet.
     */
    private final SparseArray<Cursor> cursors = new SparseArray<>();
    private String category;
    /**
     * Starts empty, so the first onResume with any watching entry restarts the watching loader.
     */
    private String lastWatchingKey = "";
    /**
     * Set only once a non-empty category list has been turned into sections, so a later delivery
     * of the categories loader cannot rebuild the rows again.
     */
    private boolean categoriesLoaded = false;

    public WatchNowFragment() {
        // Only a fallback; onCreateView replaces it with the saved preference before any loader is
        // created.
        this.category = RemoteConfig.getDefaultCategory();
    }

    /**
     * Adds the row first and then registers its loader id, so the row's adapter position matches
     * the key's position in cursors. Ids must therefore be added in ascending order. restartLoader
     * drops any earlier loader with the same id, so an old query cannot fill the new row.
     */
    private void addSection(int index, String title, Bundle categoryBundle) {
        HorizontalList list = new HorizontalList(title, null);
        adapter.addItem(list);
        // The null placeholder makes onLoadFinished accept this id. Without it, the delivered
        // cursor would be closed and the loader destroyed.
        cursors.append(index, null);
        // Prepare the loader.
        LoaderManager.getInstance(this)
                .restartLoader(index, categoryBundle, this);
    }

    /**
     * A null or empty list gives the four fixed sections. Otherwise each category name becomes a
     * row titled with that name, after the watching row.
     */
    private void rebuildSections(List<String> categoryList) {
        // Clean up current state of the adapter
        adapter.clearItems();
        // Clearing both together keeps row positions and cursor keys in step. Ids of sections that
        // no longer exist are then closed and destroyed in onLoadFinished.
        cursors.clear();

        // Rebuild the adapter from scratch
        addSection(INDEX_WATCHING, getString(R.string.watching), null);
        if (categoryList == null || categoryList.isEmpty()) {
            addSection(INDEX_UPDATED, getString(R.string.updated), null);
            addSection(INDEX_NEWEST, getString(R.string.newest), null);
            addSection(INDEX_SUGGESTION, getString(R.string.suggestion), null);
        } else {
            // Category sections use loader ids from 10 upwards
            int index = 0;
            for (String category : categoryList) {
                Bundle categoryBundle = new Bundle();
                categoryBundle.putString("category", category);
                // Categories ["A", "B"] get loader ids 10 and 11, above the fixed ids 0 to 4, and
                // sit at positions 1 and 2 after watching (id 0).
                addSection(index++ + 10, category, categoryBundle);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout._mobile_fragment_horizontal_list, container, false);

        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(getString(R.string.watch_now));
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        
        adapter = new HorizontalListAdapter(getActivity(), new ArrayList<>());

        RecyclerView rvWatchNowList = view.findViewById(R.id.rvHorizontalList);
        rvWatchNowList.setHasFixedSize(true);
        rvWatchNowList.setLayoutManager(new LinearLayoutManager(view.getContext()));
        rvWatchNowList.setAdapter(adapter);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        category = preferences.getString("currentCategory", RemoteConfig.getDefaultCategory());
        // In "all" mode no row can be built until the category names are known, so only the
        // categories loader starts here.
        if (category.equals(getString(R.string.category_all))) {
            categoriesLoaded = false;
            LoaderManager.getInstance(this).restartLoader(INDEX_ALL_CATEGORIES, null, this);
        } else {
            rebuildSections(null);
        }
        return view;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle bundle) {
        // Stays empty in "all" mode, so every query below runs without a category filter.
        String where = "";
        if (!category.equals(getString(R.string.category_all)))
            where = String.format("%s = %s", "category", DatabaseUtils.sqlEscapeString(category));

        if (id == INDEX_WATCHING) {
            List<String> listKeyWatching =
                    VideoHelper.getListKeyWatching(VideoHelper.getWatching(getActivity()));
            // Keys ["a", "b", "c"] join into "a','b','c", which the selection below wraps as key
            // IN ('a','b','c').
            String watchingKey = TextUtils.join("','", listKeyWatching);
            String order = "";
            // For ["a", "b", "c"] this gives "CASE  WHEN key = 'a' THEN 1 WHEN key = 'b' THEN 2
            // ELSE key END ASC". The last key falls to ELSE and uses its own value. With one key
            // or none, no order is sent.
            if (listKeyWatching.size() > 1) {
                StringBuilder builder = new StringBuilder();
                builder.append("CASE ");
                for (int i = 0; i < listKeyWatching.size() - 1; i++) {
                    builder.append(" WHEN ");
                    builder.append("key");
                    builder.append(" = '");
                    builder.append(listKeyWatching.get(i));
                    builder.append("' THEN ");
                    builder.append(i + 1);
                }
                builder.append(" ELSE key END ASC");
                order = builder.toString();
            }
            // Joins the category condition onto the IN clause with AND, but only when there is a
            // category condition.
            String filter = "";
            if (!where.equals(""))
                filter = "AND ";
            filter += where;
            return new CursorLoader(requireActivity(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    null,
                    String.format("%s IN ('%s') ", "key", watchingKey) + filter,
                    null,
                    order);
        } else if (id == INDEX_UPDATED) {
            // The row size is sent as part of the sort-order argument ("updated DESC LIMIT n")
            // because the selection arguments have no limit parameter.
            return new CursorLoader(requireActivity(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    null,
                    where,
                    null,
                    "updated DESC LIMIT " + RemoteConfig.getItemsInRow());
        } else if (id == INDEX_NEWEST) {
            return new CursorLoader(requireActivity(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    null,
                    where,
                    null,
                    "release DESC LIMIT " + RemoteConfig.getItemsInRow());
        } else if (id == INDEX_SUGGESTION) {
            return new CursorLoader(requireActivity(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    null,
                    where,
                    null,
                    "RANDOM() LIMIT " + RemoteConfig.getItemsInRow());
        } else if (id == INDEX_ALL_CATEGORIES) {
            // The projection uses "DISTINCT category" to get one row per category name, sorted by
            // name, across all videos.
            return new CursorLoader(requireActivity(),
                    VideoContract.VideoEntry.CONTENT_URI,
                    new String[]{"DISTINCT category"},
                    null,
                    null,
                    "category ASC");
        }
        // Any other id is a category section from rebuildSections, so its bundle holds the
        // category name. String.valueOf turns a missing name into the text "null".
        String sectionWhere = String.format("%s = %s",
                "category",
                DatabaseUtils.sqlEscapeString(String.valueOf(bundle.getString("category"))));
        return new CursorLoader(requireActivity(),
                VideoContract.VideoEntry.CONTENT_URI,
                null,
                sectionWhere,
                null,
                "updated DESC LIMIT " + RemoteConfig.getItemsInRow());
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        int loaderId = loader.getId();

        // Only the first delivery that lists categories counts; later ones are ignored.
        if (loaderId == INDEX_ALL_CATEGORIES) {
            if (categoriesLoaded) {
                return;
            }
            // An empty or null result leaves categoriesLoaded false, so a later non-empty delivery
            // can still build the sections.
            if (cursor != null && cursor.moveToFirst()) {
                categoriesLoaded = true;
                List<String> categoryList = AppUtils.orderedCategoryList(cursor);
                rebuildSections(categoryList);
            }
        } else {
            // Ids removed by a rebuild still deliver one last time. Closing the cursor and
            // destroying the loader stops it from filling a row that no longer exists.
            if (cursors.indexOfKey(loaderId) < 0) {
                // The loader has no section any more
                cursor.close();
                LoaderManager.getInstance(this)
                        .destroyLoader(loaderId);
                return;
            }
            // A repeated delivery of the cursor already stored would only redraw the same row, so
            // it is skipped. onResume stores null first so that a restarted watching loader always
            // gets through.
            if (cursors.get(loaderId) == cursor) {
                return;
            }
            cursors.put(loaderId, cursor);

            // With keys [0, 10, 11], loader 11 sits at index 2, which is the third row in the
            // adapter.
            int sectionIndex = cursors.indexOfKey(loaderId);
            // Rows with no results are hidden rather than removed, so every row keeps its
            // position.
            if (cursor != null && cursor.moveToFirst()) {
                adapter.updateItemCursor(sectionIndex, cursor);
                adapter.showItem(sectionIndex);
            } else {
                adapter.updateItemCursor(sectionIndex, null);
                adapter.hideItem(sectionIndex);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        int id = loader.getId();
        // Only the row's cursor is dropped. The row and its key stay, so a later delivery can fill
        // it again.
        int sectionIndex = cursors.indexOfKey(id);
        adapter.updateItemCursor(sectionIndex, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the first key, the most recent watched item, is compared. A change deeper in the
        // list alone does not trigger a reload.
        List<String> listKeyWatching =
                VideoHelper.getListKeyWatching(VideoHelper.getWatching(getActivity()));
        String latestWatchingKey;
        if (listKeyWatching.isEmpty()) {
            latestWatchingKey = "";
        } else {
            latestWatchingKey = listKeyWatching.get(0);
        }
        if (lastWatchingKey.equals(latestWatchingKey)) {
            return;
        }
        lastWatchingKey = latestWatchingKey ;
        // Resetting the stored cursor stops the identity check in onLoadFinished from skipping the
        // new delivery.
        cursors.put(INDEX_WATCHING, null);

        // Prepare the loader.
        LoaderManager.getInstance(this)
                .restartLoader( INDEX_WATCHING, null, this);
    }
}
