/*
 * Builds the home browse screen from rows fed by cursor loaders over the video content provider,
 * plus fixed alphabet and menu rows. Setup follows the lifecycle: onAttach creates the row and
 * card adapters, onViewCreated sets the look and listeners, onStart obtains the LoaderManager, and
 * onResume reads the saved category. From that category it decides whether to rebuild the rows,
 * fetch the category list, or only restart the filtered loaders. Each loader id feeds one row
 * through onLoadFinished, and the watching row stays at the top only while it has items.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.model.IconText;
import fenririo.adrama.model.Video;
import fenririo.adrama.model.VideoCursorMapper;
import fenririo.adrama.presenter.AlphabetPresenter;
import fenririo.adrama.presenter.CardPresenter;
import fenririo.adrama.presenter.DrawableTextPresenter;
import fenririo.adrama.presenter.IconHeaderItemPresenter;
import fenririo.adrama.presenter.YearPresenter;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.AppUtils;
import fenririo.adrama.util.VideoHelper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Loads a grid of cards with movies to browse.
 */
public class MainFragment extends BrowseSupportFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnItemViewClickedListener {
    private BackgroundManager backgroundManager;
    /**
     * Card adapters keyed by loader id. They are kept across row rebuilds, so a re-added row
     * reuses its adapter.
     */
    private SparseArray<CursorObjectAdapter> cardAdapters;
    /**
     * Null until the first onResume. onCreateLoader calls equals on it, so no loader may start
     * before it is set.
     */
    private String currentCategory;
    private ArrayObjectAdapter rowsAdapter;

    private LoaderManager loaderManager;
    /**
     * True while the watching row sits at index 0 of rowsAdapter; setupRows clears it along with
     * the rows.
     */
    private boolean watchingRowAdded;
    /**
     * Replaced each time a year row is built, so it belongs to the most recent year row.
     */
    private ArrayObjectAdapter yearAdapter;

    private void addAlphabetRow() {
        // Letters A to Z and #. A click on any of these one-character labels opens the alphabet
        // grid.
        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new AlphabetPresenter());
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_a, "A"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_b, "B"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_c, "C"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_d, "D"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_e, "E"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_f, "F"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_g, "G"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_h, "H"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_i, "I"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_j, "J"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_k, "K"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_l, "L"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_m, "M"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_n, "N"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_o, "O"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_p, "P"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_q, "Q"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_r, "R"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_s, "S"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_t, "T"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_u, "U"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_v, "V"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_w, "W"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_x, "X"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_y, "Y"));
        listRowAdapter.add(new IconText(R.drawable.ic_alpha_z, "Z"));
        listRowAdapter.add(new IconText(R.drawable.ic_pound, "#"));
        HeaderItem header = new HeaderItem(getString(R.string.alphabet));
        ListRow listRow = new ListRow(header, listRowAdapter);
        rowsAdapter.add(listRow);
    }

    // Loader ids: 1 watching, 2 updated, 3 newest, 4 suggestion, 5 years,
    // 6 categories, 10 and up one per category row.
    private void addRow(String rowTitle, int type, Bundle args) {
        HeaderItem header = new HeaderItem(rowTitle);

        ListRow row;
        // The year row holds plain strings, so it gets a fresh array adapter instead of a cursor
        // adapter.
        if (type == 5) {
            yearAdapter = new ArrayObjectAdapter(new YearPresenter());
            row = new ListRow(header, yearAdapter);
        } else {
            // Reused for the same id, so after setupRows clears the rows, a re-added row shows its
            // previous cursor until its loader returns.
            CursorObjectAdapter cardAdapter = cardAdapters.get(type);
            if (cardAdapter == null) {
                cardAdapter = new CursorObjectAdapter(new CardPresenter());
                cardAdapter.setMapper(new VideoCursorMapper());

                cardAdapters.put(type, cardAdapter);
            }
            row = new ListRow(header, cardAdapter);
        }

        // The watching row goes first and is not loaded here. It is only added from the watching
        // loader's own result, which supplies the cursor.
        if (type == 1) {
            rowsAdapter.add(0, row);
        } else {
            rowsAdapter.add(row);
        }

        if (type != 1) {
            loaderManager.restartLoader(type, args, this);
        }
    }

    private void addIconRow(String rowTitle, List<IconText> icons) {
        HeaderItem header = new HeaderItem(rowTitle);

        DrawableTextPresenter drawableTextPresenter = new DrawableTextPresenter();
        ArrayObjectAdapter cardAdapter = new ArrayObjectAdapter(drawableTextPresenter);

        for (IconText icon : icons) {
            cardAdapter.add(icon);
        }

        ListRow row = new ListRow(header, cardAdapter);
        rowsAdapter.add(row);
    }

    private String getCategoryPreference() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Falls back to the remote-config default category when none is saved.
        return sharedPreferences.getString("currentCategory", RemoteConfig.getDefaultCategory());
    }

    private void onSearchClicked(View view) {
        startActivity(new Intent(getActivity(), SearchActivity.class));
    }

    private void setupBackground() {
        backgroundManager = BackgroundManager.getInstance(requireActivity());
        backgroundManager.attach(requireActivity().getWindow());

        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager()
                .getDefaultDisplay()
                .getMetrics(metrics);
    }

    private void setupRows(@Nullable List<String> categories) {
        rowsAdapter.clear();
        watchingRowAdded = false;

        // With a category list, each category gets its own row and a loader id from 10 up: [X, Y]
        // gives ids 10 and 11, and each loader reads its name from args. Without a list, the
        // updated, newest and suggestion rows are used.
        if (categories != null && !categories.isEmpty()) {
            int i = 0;
            for (String category : categories) {
                Bundle args = new Bundle();
                args.putString("category", category);

                addRow(category, i + 10, args);
                i++;
            }
        } else {
            addRow(getString(R.string.updated), 2, null);
            addRow(getString(R.string.newest), 3, null);
            addRow(getString(R.string.suggestion), 4, null);
        }
        // The year, alphabet and More rows follow in both cases.
        addRow(getString(R.string.years), 5, null);
        addAlphabetRow();

        String moreTitle = getString(R.string.more);
        addIconRow(moreTitle, Arrays.asList(
                new IconText(R.drawable.ic_grid, getString(R.string.all_movies)),
                new IconText(R.drawable.ic_star, getString(R.string.favorite)),
                new IconText(R.drawable.ic_check, getString(R.string.category)),
                new IconText(R.drawable.ic_settings, getString(R.string.settings))));

        // Pairs with prepareEntranceTransition in onViewCreated.
        startEntranceTransition();
    }

    private void setupListeners() {
        setOnSearchClickedListener(this::onSearchClicked);
        setOnItemViewClickedListener(this);
    }

    private void setupUi() {
        setTitle(getString(R.string.app_name));
        setHeadersState(BrowseSupportFragment.HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(ContextCompat.getColor(requireContext(), R.color.primary));
        // set search icon color
        setSearchAffordanceColor(ContextCompat.getColor(requireContext(), R.color.primary_light));

        setHeaderPresenterSelector(new PresenterSelector() {
            @Override
            public Presenter getPresenter(Object item) {
                // Every header, including those of the alphabet and More rows, is drawn by a new
                // IconHeaderItemPresenter.
                return new IconHeaderItemPresenter();
            }
        });
    }

    private void updateWatchingRow(Cursor data) {
        // A null or empty cursor hides the row.
        boolean showWatching = data != null && data.getCount() > 0;

        if (!showWatching && watchingRowAdded) {
            // The watching row is at index 0, because addRow inserts it there and watchingRowAdded
            // records it.
            rowsAdapter.remove(rowsAdapter.get(0));
            watchingRowAdded = false;
        } else if (showWatching) {
            if (!watchingRowAdded) {
                addRow(getString(R.string.watching), 1, null);
                watchingRowAdded = true;
            }
            // Runs on every non-empty result, so an existing row is updated in place.
            cardAdapters.get(1).changeCursor(data);
        }
    }

    private void updateYearRow(Cursor data) {
        // onLoadFinished has already moved the cursor to its first row, so the loop starts there
        // and reads each distinct year as a string.
        yearAdapter.clear();

        int columnIndex = data.getColumnIndex("production_year");
        while (!data.isAfterLast()) {
            String year = data.getString(columnIndex);
            yearAdapter.add(year);
            data.moveToNext();
        }

        yearAdapter.notifyArrayItemRangeChanged(0, yearAdapter.size());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Created on attach, before any view or loader exists, so addRow and the loader callbacks
        // can use them.
        cardAdapters = new SparseArray<>();
        rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        setAdapter(rowsAdapter);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An empty string means no filter. The category value goes through sqlEscapeString, which
        // quotes it.
        String selection = "";
        if (!currentCategory.equals(getString(R.string.category_all))) {
            selection = String.format("%s = %s", "category", DatabaseUtils.sqlEscapeString(currentCategory));
        }

        // Watching row: selects the stored watching keys and orders them by their position in that
        // list.
        if (id == 1) {
            String sort;
            List<String> ids = VideoHelper.getListKeyWatching(VideoHelper.getWatching(getActivity()));
            List<String> quotedIds = new ArrayList<>();
            for (String key : ids) {
                quotedIds.add(DatabaseUtils.sqlEscapeString(String.valueOf(key)));
            }
            String idsString = TextUtils.join(",", quotedIds);

            sort = "";
            // For keys a, b, c the order becomes CASE WHEN key = 'a' THEN 1 WHEN key = 'b' THEN 2
            // ELSE key END ASC. Each key but the last gets its list position, and the last falls
            // to ELSE. With one key or none, no order is set.
            if (ids.size() > 1) {
                StringBuilder order = new StringBuilder();
                order.append("CASE ");

                for (int i = 0; i < ids.size() - 1; i++) {
                    order.append(" WHEN ")
                            .append("key")
                            .append(" = ")
                            .append(quotedIds.get(i))
                            .append(" THEN ")
                            .append(i + 1);
                }

                order.append(" ELSE ")
                        .append("key")
                        .append(" END ASC");

                sort = order.toString();
            }

            // When a category filter exists, it is joined to the key list with AND.
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI, null,
                    "key" + " IN (" + idsString + ") "
                            + (!selection.equals("") ? "AND " : "") + selection, null, sort);
        } else if (id == 2) {
            // LIMIT is carried in the sort order string, so each of these rows holds at most the
            // remote-config item count.
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI, null,
                    selection, null, "updated DESC LIMIT " + RemoteConfig.getItemsInRow());
        } else if (id == 3) {
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI, null,
                    selection, null, "release DESC LIMIT " + RemoteConfig.getItemsInRow());
        } else if (id == 4) {
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI, null,
                    selection, null, "RANDOM() LIMIT " + RemoteConfig.getItemsInRow());
        } else if (id == 5) {
            // Distinct production years within the current category, newest first.
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI, new String[]{"DISTINCT " + "production_year"},
                    selection, null, "production_year" + " DESC");
        } else if (id == 6) {
            // Read without the category filter, so the list covers every category.
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI, new String[]{"DISTINCT " + "category"},
                    null, null, "category" + " ASC");
        } else {
            // Category rows drop the current filter and select by the category passed in args,
            // most recently updated first.
            selection = String.format("%s = %s", "category",
                    DatabaseUtils.sqlEscapeString(String.valueOf(args.getString("category"))));
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI, null,
                    selection, null, "updated DESC LIMIT " + RemoteConfig.getItemsInRow());
        }
    }

    @Override
    public void onDestroy() {
        backgroundManager = null;
        super.onDestroy();
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                              RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Handle item click
        Intent intent = null;
        Bundle bundle = null;

        // Cards hold Video objects, the year row holds strings, and the alphabet and More rows
        // hold IconText, so the item's type picks the target screen.
        if (item instanceof Video) {
            Video video = (Video) item;
            intent = new Intent(getActivity(), VideoDetailsActivity.class);
            intent.putExtra("video", video);
            ImageView imageView = ((ImageCardView) itemViewHolder.view).getMainImageView();
            // The card image becomes the shared element named hero for the details screen's
            // transition.
            bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity(),
                    imageView, "hero").toBundle();
        } else if (item instanceof String) {
            intent = new Intent(getActivity(), VerticalGridActivity.class);
            intent.putExtra("GRID_LOADER", VerticalGridFragment.YEAR_LOADER);
            intent.putExtra("GRID_TITLE", (String) item);
        } else if (item instanceof IconText) {
            IconText text = (IconText) item;
            String textString = text.getText();
            // Single-character labels are the alphabet letters and #. Longer labels are matched
            // against the More row's titles.
            if (textString.length() == 1) {
                intent = new Intent(getActivity(), VerticalGridActivity.class);
                intent.putExtra("GRID_LOADER", VerticalGridFragment.ALPHABET_LOADER);
                intent.putExtra("GRID_TITLE", textString);
            } else if (textString.equalsIgnoreCase(getString(R.string.all_movies))) {
                intent = new Intent(getActivity(), VerticalGridActivity.class);
                intent.putExtra("GRID_LOADER", VerticalGridFragment.ALL_VIDEOS_LOADER);
                intent.putExtra("GRID_TITLE", textString);
            } else if (textString.equalsIgnoreCase(getString(R.string.favorite))) {
                intent = new Intent(getActivity(), VerticalGridActivity.class);
                intent.putExtra("GRID_LOADER", VerticalGridFragment.FAVORITE_LOADER);
                intent.putExtra("GRID_TITLE", textString);
            } else if (textString.equalsIgnoreCase(getString(R.string.settings))) {
                intent = new Intent(getActivity(), SettingsActivity.class);
            } else if (textString.equalsIgnoreCase(getString(R.string.category))) {
                intent = new Intent(getActivity(), CategoryActivity.class);
            }
        }

        // When there is no shared-element bundle, a default scene transition is used.
        startActivity(intent, bundle == null ? ActivityOptionsCompat.makeSceneTransitionAnimation(requireActivity())
                .toBundle() : bundle);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        int loaderType = loader.getId();
        if (loaderType == 1) {
            updateWatchingRow(data);
        } else if (loaderType == 6) {
            // Category list: the rows are rebuilt from the ordered list and the cursor is closed,
            // since its data has been copied. The watching loader then restarts, so its row is put
            // back at the top of the new rows.
            boolean loaded = data != null && !data.isClosed() && data.moveToFirst();
            if (loaded) {
                setupRows(AppUtils.orderedCategoryList(data));
                data.close();
                loaderManager.restartLoader(1, null, this);
            }
        } else {
            boolean loaded = data != null && !data.isClosed() && data.moveToFirst();
            if (loaded) {
                if (loaderType == 5) {
                    updateYearRow(data);
                    data.close();
                } else {
                    // Card rows keep the cursor for the adapter to read, so it is not closed here.
                    cardAdapters.get(loaderType).changeCursor(data);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        int loaderType = loader.getId();
        // The year loader, and any id without a card adapter such as the category loader, clear
        // the year row. Card rows drop their cursor.
        if (loaderType == 5 || cardAdapters.indexOfKey(loaderType) < 0) {
            yearAdapter.clear();
        } else {
            cardAdapters.get(loaderType).changeCursor(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Work happens only when the saved category differs from the one in use, ignoring case. On
        // first resume, or when switching to or from the all-categories value, the row layout
        // changes: all rebuilds from the category list, and any other value rebuilds the fixed
        // rows. Between two specific categories the rows stay, and only loaders 2 to 5 restart
        // with the new filter.
        String category = getCategoryPreference();

        if (!category.equalsIgnoreCase(currentCategory)) {
            String categoryAll = getString(R.string.category_all);

            boolean samePref = (currentCategory == null
                    || (categoryAll.equals(category) || categoryAll.equals(currentCategory)));
            currentCategory = category;

            if (!samePref) {
                loaderManager.restartLoader(2, null, this);
                loaderManager.restartLoader(3, null, this);
                loaderManager.restartLoader(4, null, this);
                loaderManager.restartLoader(5, null, this);
            } else {
                if (category.equals(categoryAll)) {
                    loaderManager.restartLoader(6, null, this);
                    // The watching loader is restarted from the category loader's result once the
                    // new rows exist.
                    return;
                }
                setupRows(null);
            }
        }

        // Reached unless the category list is being loaded, so the watching row follows the
        // current watching list on each resume.
        loaderManager.restartLoader(1, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The drawable is cast to BitmapDrawable, so grid_bg must be a bitmap resource.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.grid_bg, null);
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        backgroundManager.setBitmap(bitmap);
        // Set in onStart, which runs before onResume first restarts the loaders.
        loaderManager = LoaderManager.getInstance(this);
    }

    @Override
    public void onStop() {
        backgroundManager.release();
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupBackground();
        setupUi();
        setupListeners();
        // Holds the entrance animation until setupRows has built the rows.
        prepareEntranceTransition();
    }
}
