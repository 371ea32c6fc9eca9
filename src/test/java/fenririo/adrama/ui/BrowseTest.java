/*
 * Robolectric tests for the main browse screen, its vertical grids and the category chooser, run
 * against a catalogue that setUp loads into the content provider before each test. Each test
 * builds an activity, waits with TestSupport.waitFor until the adapters that fill in later reach
 * an expected state, and compares them as text through rows, which flattens the leanback row
 * adapters into "header:item," strings. Clicks are checked through open, which reduces the next
 * started intent to its short class name and grid extras. History, favourites and
 * "currentCategory" are written through VideoHelper or default shared preferences before the
 * activity is built or while it is paused.
 */
package fenririo.adrama.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.model.IconText;
import fenririo.adrama.model.Video;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;
import androidx.leanback.widget.Presenter;
import androidx.preference.CheckBoxPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * Context for VideoHelper calls, intents and default shared preferences, so the state a test
     * writes goes to the same application the activities run in.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // loadCatalogue needs an activity, so a bare FragmentActivity is built and fully set up
        // only to hand it one.
        TestSupport.loadCatalogue(Robolectric.buildActivity(FragmentActivity.class).setup().get());
    }

    /** The browse rows as "header:item,item,". */
    private static List<String> rows(MainFragment fragment) {
        // Items show as the Video's English title, the IconText's text, or the object itself for
        // plain values such as year strings. Every item, the last included, is followed by a
        // comma, so a row whose items have not arrived yet reads "Header:" and a years row reads
        // "Years:2023,2022,".
        List<String> out = new ArrayList<>();
        ObjectAdapter rows = fragment.getAdapter();
        for (int i = 0; i < rows.size(); i++) {
            // Every row is cast to ListRow, so a row of any other kind throws ClassCastException.
            ListRow row = (ListRow) rows.get(i);
            StringBuilder line = new StringBuilder(row.getHeaderItem().getName()).append(':');
            for (int j = 0; j < row.getAdapter().size(); j++) {
                Object item = row.getAdapter().get(j);
                line.append(item instanceof Video ? ((Video) item).getEnglishTitle()
                        : item instanceof IconText ? ((IconText) item).getText() : item).append(',');
            }
            out.add(line.toString());
        }
        return out;
    }

    /**
     * Blocks until the browse fragment has rows, the first header starts with firstRow and the
     * second row already has items. The ":" check catches a row whose header exists while its item
     * adapter is still empty; the condition calls get(1), so it expects a second row as soon as
     * the first appears.
     */
    private static MainFragment browse(ActivityController<MainActivity> controller, String firstRow) {
        MainFragment fragment = (MainFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.main_browse_fragment);
        TestSupport.waitFor(() -> fragment.getAdapter().size() > 0
                && rows(fragment).get(0).startsWith(firstRow) && !rows(fragment).get(1).endsWith(":"));
        return fragment;
    }

    /**
     * Clicks by calling the fragment's item listener directly, with a fresh ImageCardView holder
     * and null row arguments. The result is "class loader title": a missing GRID_LOADER reads as 0
     * and a missing GRID_TITLE as null, hence ".ui.VideoDetailsActivity 0 null" for a details
     * screen.
     */
    private static String open(Activity activity, MainFragment fragment, Object item) {
        fragment.getOnItemViewClickedListener().onItemClicked(
                new Presenter.ViewHolder(new ImageCardView(activity)), item, null, null);
        // getNextStartedActivity consumes the intent, so each open sees only what its own click
        // started; if the click starts nothing the intent is null and getComponent throws.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent().getShortClassName() + " " + intent.getIntExtra("GRID_LOADER", 0)
                + " " + intent.getStringExtra("GRID_TITLE");
    }

    // Watching row first, one row per category in the remote order, years, alphabet, more; clicks.
    @Test
    public void browseRowsAndClicks() {
        // Saved before MainActivity is built, so the first row is the watching row and browse can
        // wait on its header.
        VideoHelper.saveWatching(app, "wk2023", 2, 60000);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MainFragment fragment = browse(controller, "Continue watching");
        // Years descend from 2023 to 2019 and the alphabet ends with "#". "Old Trams, New City"
        // holds a comma of its own, which the row format does not escape, so comparing whole
        // strings is still exact.
        List<String> rows = Arrays.asList("Continue watching:Weekend Kitchen,",
                "Drama:Harbour Lights,The Tea House Heir,Midnight Ferry,Typhoon Signal Ten,Kowloon Clockmaker,",
                "Variety:Weekend Kitchen,Quiz Night Live,Street Food Stars,",
                "Documentary:Islands of the South,Old Trams, New City,",
                "Anime:Star Cadet Mei,Paper Dragon,",
                "Years:2023,2022,2021,2020,2019,",
                "Alphabet:A,B,C,D,E,F,G,H,I,J,K,L,M,N,O,P,Q,R,S,T,U,V,W,X,Y,Z,#,",
                "More:All movies,Favorites,Category,Settings,");
        // browse only guarantees the first two rows, so the full list is polled until every row
        // has filled in.
        TestSupport.waitFor(() -> rows(fragment).equals(rows));

        // Row 1 is Drama and its first item is Harbour Lights, so the click passes a real Video
        // taken from the adapter.
        Video video = (Video) ((ListRow) fragment.getAdapter().get(1)).getAdapter().get(0);
        assertEquals(".ui.VideoDetailsActivity 0 null", open(activity, fragment, video));
        // A year string opens loader 3, "#" loader 4, "All movies" 1 and "Favorites" 2, each with
        // the clicked text as title. The IconText items are new instances, so the listener must
        // match them by content and not by the object held in the row.
        assertEquals(".ui.VerticalGridActivity 3 2021", open(activity, fragment, "2021"));
        assertEquals(".ui.VerticalGridActivity 4 #", open(activity, fragment, new IconText(0, "#")));
        assertEquals(".ui.VerticalGridActivity 1 All movies", open(activity, fragment, new IconText(0, "All movies")));
        assertEquals(".ui.VerticalGridActivity 2 Favorites", open(activity, fragment, new IconText(0, "Favorites")));
        assertEquals(".ui.CategoryActivity 0 null", open(activity, fragment, new IconText(0, "Category")));
        assertEquals(".ui.SettingsActivity 0 null", open(activity, fragment, new IconText(0, "Settings")));
        // The title view's search affordance must start SearchActivity, compared by full class
        // name.
        fragment.getTitleViewAdapter().getSearchAffordanceView().performClick();
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // The watching row lists the latest watched first and goes when the history is cleared.
    @Test
    public void watchingRowFollowsHistory() {
        // Saved in this order, they are expected back reversed, latest first.
        for (String key : new String[]{"sc2023", "kc2019", "qn2022"}) {
            // the history keeps the time in seconds
            long second = System.currentTimeMillis() / 1000;
            // Waiting for the next whole second gives each save its own timestamp; two saves
            // inside one second would tie and leave their order undefined.
            TestSupport.waitFor(() -> System.currentTimeMillis() / 1000 > second);
            VideoHelper.saveWatching(app, key, 1, 1000);
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainFragment fragment = browse(controller, "Continue watching");
        assertEquals("Continue watching:Quiz Night Live,Kowloon Clockmaker,Star Cadet Mei,", rows(fragment).get(0));
        // The history is cleared while paused; the row can only disappear when the resume reloads
        // the rows, after which Drama is first.
        controller.pause();
        VideoHelper.clearWatchingList(app);
        controller.resume();
        TestSupport.waitFor(() -> rows(fragment).get(0).startsWith("Drama:"));
    }

    // The grid of all videos, favourites, a year and a letter.
    @Test
    public void gridScreens() {
        // Set as pd2021 then hl2023, yet the favourites grid expects Harbour Lights before Paper
        // Dragon, so it does not follow the order of setting.
        VideoHelper.setFavorite(app, "pd2021", true);
        VideoHelper.setFavorite(app, "hl2023", true);
        // All twelve videos, sorted by English title.
        assertEquals("All movies:Harbour Lights,Islands of the South,Kowloon Clockmaker,Midnight Ferry,"
                        + "Old Trams, New City,Paper Dragon,Quiz Night Live,Star Cadet Mei,Street Food Stars,"
                        + "The Tea House Heir,Typhoon Signal Ten,Weekend Kitchen,",
                grid(VerticalGridFragment.ALL_VIDEOS_LOADER, "All movies", 12));
        assertEquals("Favorites:Harbour Lights,Paper Dragon,", grid(VerticalGridFragment.FAVORITE_LOADER, "Favorites", 2));
        assertEquals("2021:Street Food Stars,Midnight Ferry,Paper Dragon,", grid(VerticalGridFragment.YEAR_LOADER, "2021", 3));
        assertEquals("S:Star Cadet Mei,Street Food Stars,", grid(VerticalGridFragment.ALPHABET_LOADER, "S", 2));
    }

    /**
     * Starts the grid with the same two extras open reads back, waits until the adapter holds
     * exactly count videos and flattens them like rows, with the fragment title as header. A count
     * that does not match exactly means the wait never succeeds.
     */
    private String grid(int loader, String title, int count) {
        Intent intent = new Intent(app, VerticalGridActivity.class)
                .putExtra("GRID_LOADER", loader).putExtra("GRID_TITLE", title);
        VerticalGridActivity activity = Robolectric.buildActivity(VerticalGridActivity.class, intent).setup().get();
        VerticalGridFragment fragment = (VerticalGridFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.vertical_grid_fragment);
        TestSupport.waitFor(() -> fragment.getAdapter().size() == count);
        StringBuilder line = new StringBuilder(fragment.getTitle()).append(':');
        for (int i = 0; i < fragment.getAdapter().size(); i++) {
            line.append(((Video) fragment.getAdapter().get(i)).getEnglishTitle()).append(',');
        }
        return line.toString();
    }

    // The radio list "All" + categories; a choice is stored and the browse rows follow it.
    @Test
    public void categoryChoiceDrivesRows() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // With no watching history and category "All", the first row is the Drama category row.
        MainFragment fragment = browse(main, "Drama");
        // Paused so the later resume is what picks up the category chosen in between.
        main.pause();

        ActivityController<CategoryActivity> category = Robolectric.buildActivity(CategoryActivity.class).setup();
        CategoryActivity activity = category.get();
        // The preference fragment sits in the child fragment manager of the activity's first
        // fragment, under the settings container id.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .getFragments().get(0).getChildFragmentManager().findFragmentById(R.id.settings_preference_fragment_container);
        PreferenceScreen prefs = screen.getPreferenceScreen();
        // Five entries: "All" plus the four categories, which arrive asynchronously.
        TestSupport.waitFor(() -> prefs.getPreferenceCount() == 5);
        assertEquals("All*,Drama,Variety,Documentary,Anime,", radios(prefs));
        // Index 2 is Variety; clicking it moves the check mark and stores the title as
        // "currentCategory".
        prefs.getPreference(2).performClick();
        assertEquals("All,Drama,Variety*,Documentary,Anime,", radios(prefs));
        assertEquals("Variety", PreferenceManager.getDefaultSharedPreferences(app).getString("currentCategory", null));
        // Leaving and coming back redelivers the categories: the same list, the choice kept.
        category.pause().stop().restart().resume();
        TestSupport.waitFor(() -> radios(prefs).equals("All,Drama,Variety*,Documentary,Anime,"));

        // From "All" to one category: the fixed rows, filtered.
        main.resume();
        // With one category the browse shows six fixed rows instead of per-category rows. Rows 0
        // and 1 both list only Variety videos, and Years narrows to 2023, 2022 and 2021.
        TestSupport.waitFor(() -> rows(fragment).size() == 6
                && rows(fragment).get(0).equals("Updated:Weekend Kitchen,Quiz Night Live,Street Food Stars,")
                && rows(fragment).get(3).equals("Years:2023,2022,2021,"));
        assertEquals("Newest:Weekend Kitchen,Quiz Night Live,Street Food Stars,", rows(fragment).get(1));

        // Between two categories the rows stay and reload with the new filter.
        choose(main, "Anime");
        // The rows stay in place but reload: Anime gives two videos and only the years 2023 and
        // 2021.
        TestSupport.waitFor(() -> rows(fragment).get(0).equals("Updated:Star Cadet Mei,Paper Dragon,")
                && rows(fragment).get(3).equals("Years:2023,2021,"));
        // Back to "All": one row per category again.
        choose(main, "All");
        // No watching row, so index 3 is the fourth category row: Drama, Variety, Documentary,
        // Anime.
        TestSupport.waitFor(() -> rows(fragment).get(3).equals("Anime:Star Cadet Mei,Paper Dragon,"));
    }

    /**
     * Each preference title followed by "*" when checked; every entry is cast to
     * CheckBoxPreference.
     */
    private static String radios(PreferenceScreen prefs) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < prefs.getPreferenceCount(); i++) {
            CheckBoxPreference pref = (CheckBoxPreference) prefs.getPreference(i);
            titles.append(pref.getTitle()).append(pref.isChecked() ? "*," : ",");
        }
        return titles.toString();
    }

    /**
     * Pause, write, resume: commit rather than apply, so the write has finished before onResume
     * runs and reads the category.
     */
    private void choose(ActivityController<MainActivity> main, String category) {
        main.pause();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("currentCategory", category).commit();
        main.resume();
    }
}
