/*
 * Shows a six-column grid of videos from the local content provider, where the launching intent
 * picks both the title and the query to run. GRID_LOADER selects the query: all videos,
 * favourites, a first letter or a production year. For the letter and year queries, GRID_TITLE
 * also supplies the letter or year. Every query except favourites is narrowed to the category
 * stored in preferences, unless that category equals the all-category string. Loaded cursors feed
 * a card adapter, clicking a card opens its details, and the favourites grid reloads on each
 * resume.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.model.Video;
import fenririo.adrama.model.VideoCursorMapper;
import fenririo.adrama.presenter.CardPresenter;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.VideoHelper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.FocusHighlight;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

public class VerticalGridFragment extends VerticalGridSupportFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Intent extra keys; GRID_TITLE is both the shown title and, for the letter and year loaders,
     * the filter value.
     */
    public static final String GRID_TITLE = "GRID_TITLE";
    public static final String GRID_LOADER = "GRID_LOADER";

    /**
     * Loader ids; onCreateLoader sends any id other than 1, 2 or 4 to the year query.
     */
    public static final int ALL_VIDEOS_LOADER = 1;
    public static final int FAVORITE_LOADER = 2;
    public static final int YEAR_LOADER = 3;
    public static final int ALPHABET_LOADER = 4;

    private final CursorObjectAdapter cardAdapter = new CursorObjectAdapter(new CardPresenter());

    private LoaderManager loaderManager;

    private BackgroundManager backgroundManager;

    private int gridLoaderId = ALL_VIDEOS_LOADER;
    /**
     * Replaced from preferences in setupGrid before the first loader is created.
     */
    private String category = RemoteConfig.getDefaultCategory();

    private void onSearchClicked(View v) {
        startActivity(new Intent(getActivity(), SearchActivity.class));
    }

    /**
     * The bitmap is set in onStart and released in onStop; attaching here binds the manager to
     * this activity's window.
     */
    private void setupBackground() {
        backgroundManager = BackgroundManager.getInstance(requireActivity());
        backgroundManager.attach(requireActivity().getWindow());

        DisplayMetrics metrics = new DisplayMetrics();
        requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    private void setupGrid() {
        // Cards zoom by the large factor on focus, with no focus dimming, and the grid view is
        // stretched to fill its parent.
        VerticalGridPresenter gridPresenter = new VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_LARGE, false) {
            @Override
            protected void initializeGridViewHolder(VerticalGridPresenter.ViewHolder vh) {
                super.initializeGridViewHolder(vh);
                vh.getGridView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        };
        gridPresenter.setNumberOfColumns(6);
        this.setGridPresenter(gridPresenter);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        category = sp.getString("currentCategory", RemoteConfig.getDefaultCategory());

        // Defaults to ALL_VIDEOS_LOADER when the extra is absent; initLoader reuses an existing
        // loader with this id instead of querying again.
        gridLoaderId = requireActivity().getIntent().getIntExtra(GRID_LOADER, gridLoaderId);
        loaderManager.initLoader(gridLoaderId, null, this);

        Handler handler = new Handler();
        // Starts the entrance transition 500 ms after setup; onCreate prepares it only on a fresh
        // creation.
        handler.postDelayed(this::startEntranceTransition, 500);

        setOnSearchClickedListener(this::onSearchClicked);
        setOnItemViewClickedListener(new ItemViewClickedListener());
        setOnItemViewSelectedListener(new ItemViewSelectedListener());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before setupGrid, which starts the loader.
        loaderManager = LoaderManager.getInstance(this);
        setupBackground();
        setSearchAffordanceColor(ContextCompat.getColor(requireContext(), R.color.primary_light));

        cardAdapter.setMapper(new VideoCursorMapper());
        setAdapter(cardAdapter);

        setTitle(requireActivity().getIntent().getStringExtra(GRID_TITLE));

        if (savedInstanceState == null) {
            prepareEntranceTransition();
        }

        setupGrid();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        boolean allCat = category.equals(getString(R.string.category_all));
        String categoryQuery = !allCat ? String.format("%s = ?",
                "category") : "";
        String[] categoryArgs = !allCat ? new String[]{category} : null;

        if (id == ALL_VIDEOS_LOADER) {
            String sortOrder = String.format("%1$s * 1, %1$s ASC", "name");

            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI,
                    null, categoryQuery, categoryArgs, sortOrder);
        } else if (id == FAVORITE_LOADER) {
            // Favourite keys become a quoted IN list: keys a and b give "key IN ('a','b')", and an
            // empty list gives "key IN ('')". No category filter applies here.
            String videoList = TextUtils.join("','", VideoHelper.getFavorite(getActivity()));

            String selection = "key IN ('" + videoList + "')";
            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI,
                    null, selection, null, "name");
        } else if (id == ALPHABET_LOADER) {
            String videoTitle = requireActivity().getIntent().getStringExtra(GRID_TITLE);
            String selection;
            String[] selectionArgs = null;
            // "#" selects names whose uppercased first character is not A to Z; any other title is
            // matched against the uppercased first character, so "B" gives args {"B"}.
            if (videoTitle.equals("#")) {
                selection = "upper(substr(name, 1, 1)) NOT BETWEEN 'A' AND 'Z'";
            } else {
                selection = "upper(substr(name, 1, 1)) = ?";
                selectionArgs = new String[]{videoTitle};
            }

            if (!categoryQuery.isEmpty()) {
                selection += " AND " + categoryQuery;
                // Keeps args aligned with the placeholders: "#" has none of its own and takes only
                // the category, while a letter gives {letter, category}.
                selectionArgs = selectionArgs == null ? categoryArgs : new String[]{videoTitle, category};
            }

            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI,
                    null, selection, selectionArgs, "release DESC");
        } else {
            String videoTitle = requireActivity().getIntent().getStringExtra(GRID_TITLE);
            // For the title "2000..." this gives "production_year < ? AND category = ?" with
            // {"2000", category}; "2015" gives "=" with {"2015"} when the category is all.
            String selectedYear = videoTitle.replace("...", "");
            String comparator = videoTitle.contains("...") ? "<" : "=";
            String selection = "production_year " + comparator + " ?"
                    + " " + (!categoryQuery.equals("") ? "AND " : "") + categoryQuery;
            String[] selectionArgs = categoryArgs == null
                    ? new String[]{selectedYear}
                    : new String[]{selectedYear, category};

            // update the main title text
            setTitle(videoTitle);

            return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI,
                    null, selection, selectionArgs, "release DESC");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null or empty cursor is ignored, so the grid keeps whatever cursor it already had.
        if (cursor != null && cursor.moveToFirst()) {
            cardAdapter.changeCursor(cursor);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cardAdapter.changeCursor(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the favourites grid reloads on resume; clearing first means an empty result shows
        // an empty grid, since onLoadFinished ignores empty cursors.
        if (gridLoaderId == FAVORITE_LOADER) {
            cardAdapter.changeCursor(null);
            loaderManager.restartLoader(gridLoaderId, null, this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The cast assumes grid_bg resolves to a bitmap drawable.
        Bitmap icon = ((BitmapDrawable) ResourcesCompat.getDrawable(getResources(),
                R.drawable.grid_bg, null)).getBitmap();
        backgroundManager.setBitmap(icon);
    }

    @Override
    public void onStop() {
        // Released on each stop; onStart sets the bitmap again when the fragment returns.
        backgroundManager.release();
        super.onStop();
    }

    /**
     * Opens details with the "video" extra and the "hero" shared element; items that are not
     * videos are ignored.
     */
    private final class ItemViewClickedListener implements OnItemViewClickedListener {
        @Override
        public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item,
                                  RowPresenter.ViewHolder rowViewHolder, Row row) {
            if (item instanceof Video) {
                Video video = (Video) item;

                Intent intent = new Intent(getActivity(), VideoDetailsActivity.class);
                intent.putExtra("video", video);

                Bundle bundle = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        requireActivity(),
                        ((ImageCardView) itemViewHolder.view).getMainImageView(), "hero"
                ).toBundle();
                requireActivity().startActivity(intent, bundle);
            }
        }
    }

    /**
     * Selecting a card has no effect.
     */
    private static final class ItemViewSelectedListener implements OnItemViewSelectedListener {
        @Override
        public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                                   RowPresenter.ViewHolder rowViewHolder, Row row) {

        }
    }

}
