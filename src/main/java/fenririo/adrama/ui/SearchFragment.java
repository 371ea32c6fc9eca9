/*
 * Searches the videos in the local content provider by name as the user types or speaks, and shows
 * the matches in a single list row. Each query change restarts a cursor loader that filters names
 * case-insensitively with LIKE and, unless the stored category equals the all-category string,
 * also by category. onLoadFinished puts the cursor into a card adapter and rebuilds the one row,
 * with a header that names the query. Clicking a video opens its details screen with a
 * shared-element transition on the card image.
 */
package fenririo.adrama.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.model.Video;
import fenririo.adrama.model.VideoCursorMapper;
import fenririo.adrama.presenter.CardPresenter;
import fenririo.adrama.service.RemoteConfig;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.CursorObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;

public class SearchFragment extends SearchSupportFragment implements
        SearchSupportFragment.SearchResultProvider, LoaderManager.LoaderCallbacks<Cursor> {

    private final Handler searchHandler = new Handler();
    private LoaderManager loaderManager;
    /**
     * Reused across searches; onCreate sets VideoCursorMapper on it, which turns each cursor row
     * into a Video card.
     */
    private final CursorObjectAdapter cardAdapter = new CursorObjectAdapter(new CardPresenter());
    private ArrayObjectAdapter resultsAdapter;

    /**
     * Every search restarts the loader with this id, which drops the previous query's loader.
     */
    private int queryId = 1;
    /**
     * Set by onLoadFinished; it tells a real result row apart from the "no results" row that also
     * occupies resultsAdapter.
     */
    private boolean resultsFound = false;

    private String query;
    /**
     * Read from preferences in onStart; onCreateLoader calls equals on it, so no search may run
     * before onStart.
     */
    private String category;

    private boolean hasRecordAudioPermission() {
        Context context = requireContext();
        int permission = context.getPackageManager().checkPermission(
                Manifest.permission.RECORD_AUDIO, context.getPackageName());
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    private void startSpeechRecognizer() {
        try {
            // Request code 16 is the one matched in onActivityResult; if no recognizer activity
            // exists, the error is only logged.
            startActivityForResult(getRecognizerIntent(), 16);
        } catch (ActivityNotFoundException e) {
            Log.e(SearchFragment.class.getSimpleName(), "Cannot find activity for speech recognizer", e);
        }
    }

    private void runSearch(String query) {
        // Empty queries and the literal "nil" are ignored, which leaves the previous results on
        // screen.
        if (TextUtils.isEmpty(query) || query.equals("nil"))
            return;
        this.query = query;
        // Restarting under the same id discards the previous query's loader, so only the newest
        // query's cursor arrives.
        loaderManager.restartLoader(queryId, null, this);
    }

    public void focusOnSearch() {
        requireView().findViewById(R.id.lb_search_bar).requestFocus();
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
        return resultsAdapter;
    }

    public boolean hasResults() {
        // Both checks are needed, because a search with no matches still adds one row, the "no
        // results" header, so size alone would be 1.
        return resultsAdapter.size() > 0 && resultsFound;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // speech recognizer result
            case 16:
                if (resultCode == Activity.RESULT_OK) {
                    // Passes the recognizer result to the search bar and submits it, which reaches
                    // onQueryTextSubmit.
                    setSearchQuery(data, true);
                } else if (!hasResults()) {
                    // When voice input is cancelled and nothing is listed, focus returns to the
                    // speech orb.
                    requireView().findViewById(R.id.lb_search_bar_speech_orb).requestFocus();
                }
                break;
            default:
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loaderManager = LoaderManager.getInstance(this);
        resultsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
        cardAdapter.setMapper(new VideoCursorMapper());
        setSearchResultProvider(this);
        setOnItemViewClickedListener(new ItemViewClickedListener());

        // The callback is set only without RECORD_AUDIO, so voice search then goes through the
        // system recognizer activity rather than the fragment's in-app recognizer.
        if (!hasRecordAudioPermission()) {
            setSpeechRecognitionCallback(this::startSpeechRecognizer);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String query = this.query;
        // For the query "Love" with category "Drama", the selection is "lower(name) LIKE ? AND
        // category = ?" with args {"%love%", "Drama"}; with the all category it is just
        // "lower(name) LIKE ?" with {"%love%"}.
        String categoryWhere = !this.category.equals(getString(R.string.category_all)) ? String.format(
                " AND %s = ?", "category") : "";
        String[] selectionArgs = categoryWhere.isEmpty()
                ? new String[]{"%" + query.toLowerCase() + "%"}
                : new String[]{"%" + query.toLowerCase() + "%", this.category};

        return new CursorLoader(requireContext(), VideoContract.VideoEntry.CONTENT_URI,
                null, "lower(name) LIKE ?" + categoryWhere,
                selectionArgs, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
                               Cursor data) {
        int titleRes = R.string.no_search_results;
        // An empty cursor fails moveToFirst and so gets the no-results header.
        if (data != null && data.moveToFirst()) {
            resultsFound = true;
            titleRes = R.string.search_results;
        } else {
            resultsFound = false;
        }

        cardAdapter.changeCursor(data);
        HeaderItem header = new HeaderItem(getString(
                titleRes, query));

        // Clearing before adding keeps exactly one row, whose header text is formatted with the
        // current query.
        resultsAdapter.clear();
        ListRow row = new ListRow(header, cardAdapter);
        resultsAdapter.add(row);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the loader's cursor so the adapter no longer reads from it.
        cardAdapter.changeCursor(null);
    }

    @Override
    public void onPause() {
        searchHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        // Typing runs the same search as submitting, so the results follow each keystroke.
        runSearch(newQuery);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        runSearch(query);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Falls back to the remote-config default when no category has been stored.
        category = sp.getString("currentCategory", RemoteConfig.getDefaultCategory());
    }

    /**
     * A Video opens VideoDetailsActivity with the "video" extra and the card image as the "hero"
     * shared element; any other item is cast to String and shown as a toast.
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
            } else {
                Toast.makeText(getActivity(), (String) item, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
