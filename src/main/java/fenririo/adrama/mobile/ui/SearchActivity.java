/*
 * Searches the local video content provider by name as the user types and shows the matches in the
 * one titled row of a list adapter. Each accepted text change stores the query and restarts the
 * loader. onCreateLoader builds a case-insensitive LIKE filter, narrowed to the category read from
 * preferences in onStart unless that category is the "all" value. onLoadFinished then puts the
 * cursor and a title into the adapter's only row.
 */
package fenririo.adrama.mobile.ui;

import fenririo.adrama.R;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.adapter.HorizontalListAdapter;
import fenririo.adrama.model.HorizontalList;
import fenririo.adrama.service.RemoteConfig;
import fenririo.adrama.util.LocaleHelper;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, LoaderManager.LoaderCallbacks<Cursor> {

    private HorizontalListAdapter resultsAdapter;
    private RecyclerView resultsList;
    private TextView placeholderText;
    private String query;
    /**
     * The same id is used for every query, so restartLoader replaces the previous search.
     */
    private int loaderId = 1;
    /**
     * This is only a starting value; onStart replaces it with the stored currentCategory
     * preference.
     */
    private String category = RemoteConfig.getDefaultCategory();

    @Override
    protected void attachBaseContext(Context base) {
        Context context = LocaleHelper.onAttach(base);
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout._mobile_activity_search);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        placeholderText = findViewById(R.id.txtPlaceholder);
        placeholderText.setText(getString(R.string.search_description));
        placeholderText.setVisibility(View.VISIBLE);

        resultsAdapter = new HorizontalListAdapter(this, new ArrayList<>());
        // The adapter holds a single HorizontalList at index 0, which onLoadFinished fills with
        // each result cursor.
        resultsAdapter.addItem(new HorizontalList(getString(R.string.search_results), null));

        resultsList = findViewById(R.id.rvHorizontalList);
        resultsList.setHasFixedSize(true);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(resultsAdapter);

        // The results list stays hidden until the first text change.
        resultsList.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_search, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();

        searchView.setMaxWidth(Integer.MAX_VALUE);
        // The search field opens expanded, so the user can type at once.
        searchView.onActionViewExpanded();
        searchView.setFocusable(true);
        searchView.setOnQueryTextListener(this);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submission to the SearchView's default handling, because results
        // already arrive from onQueryTextChange.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any change, even one that clears the text, hides the placeholder and shows the list.
        placeholderText.setVisibility(View.GONE);
        resultsList.setVisibility(View.VISIBLE);
        // Empty text and the literal "nil" start no search, so the row keeps showing the previous
        // results.
        if (!TextUtils.isEmpty(newText) && !newText.equals("nil")) {
            this.query = newText;
            // Each accepted query restarts the one loader, so an earlier query's results are dropped.
            LoaderManager.getInstance(this).restartLoader(loaderId, null, this);
        }
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The query comes from the field set just before restartLoader, since no Bundle arguments
        // are passed.
        String query = this.query;
        String categoryWhere = "";
        // Both sides are lowered, so the query "Love" becomes "%love%" and matches a name such as
        // "First Love".
        String[] selectionArgs = new String[]{"%" + query.toLowerCase() + "%"};
        // A category equal to the "all" string adds no filter. Any other category appends "AND
        // category = ?" with the category as the second argument.
        if (!category.equals(getString(R.string.category_all))) {
            categoryWhere = String.format(" AND %s = ?", "category");
            selectionArgs = new String[]{"%" + query.toLowerCase() + "%", category};
        }
        return new CursorLoader(
                this,
                VideoContract.VideoEntry.CONTENT_URI,
                null,
                "lower(name) LIKE ?" + categoryWhere,
                selectionArgs,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        int titleRes;
        // A null or empty cursor gives the no_search_results title. Both titles are formatted with
        // the current query.
        if (data == null || !data.moveToFirst()) {
            titleRes = R.string.no_search_results;
        } else {
            titleRes = R.string.search_results;
        }
        HorizontalList list = resultsAdapter.getItem(0);
        list.setTitle(getString(titleRes, this.query));
        list.setCursor(data);
        resultsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The category is reread on every start, so a category changed elsewhere applies to the
        // next search.
        this.category = PreferenceManager
                .getDefaultSharedPreferences(this)
                .getString("currentCategory", RemoteConfig.getDefaultCategory());
    }
}
