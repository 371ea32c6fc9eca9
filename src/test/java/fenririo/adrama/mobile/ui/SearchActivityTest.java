/*
 * Tests SearchActivity's live results row against the catalogue that setUp loads. type puts text
 * into the toolbar's SearchView without submitting it. It waits until the row shows the quoted
 * query in its heading, lets the list settle, and returns the row's visible texts through
 * MainActivityTest.texts. Each match adds two texts in turn, such as "Midnight Ferry" and "午夜渡輪",
 * and a stored currentCategory narrows the matches.
 */
package fenririo.adrama.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    private SearchActivity activity;

    @Before
    public void setUp() {
        TestSupport.loadCatalogue(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private List<String> type(String text) {
        SearchView searchView = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // false means the query is not submitted, so results must come from text changes alone.
        searchView.setQuery(text, false);
        View results = activity.findViewById(R.id.rvHorizontalList);
        // Both "Results for" and "No results for" quote the query, so one wait serves either
        // outcome. settle then gives the items time to arrive after the heading.
        TestSupport.waitFor(() -> MainActivityTest.texts(results, new ArrayList<>()).toString()
                .contains("\"" + text + "\""));
        TestSupport.settle(200);
        return MainActivityTest.texts(results, new ArrayList<>());
    }

    // Typed text gives a results row of the titles whose name holds it, in any case.
    @Test
    public void typedTextGivesResultsRow() {
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txtPlaceholder).getVisibility());
        // "NIGHT" matches both "Midnight" and "Night", so matching is a case-insensitive substring
        // test.
        assertEquals(Arrays.asList("Results for \"NIGHT\"", "Midnight Ferry", "午夜渡輪", "Quiz Night Live", "搶答之夜"),
                type("NIGHT"));
        assertFalse(activity.findViewById(R.id.txtPlaceholder).isShown());
    }

    // The stored category filters the results; nothing found gives the no-results title; the
    // live loader is the last query's.
    @Test
    public void categoryFilterAndNoResults() {
        // commit writes synchronously, so the activity built next already reads Variety; Midnight
        // Ferry, which is not in that category, drops out.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("currentCategory", "Variety").commit();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        assertEquals(Arrays.asList("Results for \"night\"", "Quiz Night Live", "搶答之夜"), type("night"));
        assertEquals(Arrays.asList("No results for \"ferry\""), type("ferry"));
        // The loader's first selection argument wraps the query in % for a LIKE match; after two
        // queries it holds the last one, "ferry".
        CursorLoader loader = (CursorLoader) LoaderManager.getInstance(activity).<Cursor>getLoader(1);
        assertEquals("%ferry%", loader.getSelectionArgs()[0]);
    }
}
