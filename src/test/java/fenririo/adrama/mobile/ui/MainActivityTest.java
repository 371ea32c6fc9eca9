/*
 * Robolectric tests of the phone main screen, which read what the user would see rather than
 * internal state. setUp fills the catalogue using a bare Activity as the context. Each test then
 * builds MainActivity and polls the texts of its content frame until the asynchronous loads have
 * drawn. texts flattens the visible view tree into an ordered list, and after reads the entry that
 * follows a label, so section order and the first item of a row can be asserted by position. The
 * drawer and back handling are driven directly through onNavigationItemSelected and onBackPressed.
 */
package fenririo.adrama.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * texts can only read views that exist, and a list inflates only the rows on screen, so a very
 * tall screen gives every section room to be created and seen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h2600dp")
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        // The catalogue is loaded before any MainActivity exists, so the screen starts from a
        // filled table; categorySectionsFollowTheTable empties it again on purpose.
        TestSupport.loadCatalogue(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * The walk is depth-first, with a parent's text before its children's and the children in
     * index order. A view that is not VISIBLE is skipped together with its whole subtree, so a
     * hidden section contributes nothing. The list passed in is appended to and returned, so a
     * caller can start with a new list inline.
     */
    public static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * When text is absent, indexOf gives -1, so i is 0 and "" is returned; when text is the last
     * entry, i equals size and "" is returned too. With ["Continue watching", "Midnight Ferry"]
     * and "Continue watching", i is 1 and "Midnight Ferry" comes back.
     */
    public static String after(List<String> shown, String text) {
        int i = shown.indexOf(text) + 1;
        return i > 0 && i < shown.size() ? shown.get(i) : "";
    }

    /**
     * Needs activity to be set first, because it reads that activity's content frame.
     */
    private List<String> screen() {
        return texts(activity.findViewById(R.id.content_frame), new ArrayList<>());
    }

    // With "All" one section per category in the remote order after Continue watching; the
    // drawer's category submenu then filters to the fixed sections of one category.
    @Test
    public void sectionsFollowCategoryChoice() {
        // Saving episode 1 at position 0 for mf2021 before the screen starts gives the Continue
        // watching row one entry; the wait below expects that row to show Midnight Ferry first.
        VideoHelper.saveWatching(RuntimeEnvironment.getApplication(), "mf2021", 1, 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait covers both kinds of row: "Star Cadet Mei" from the category rows and the
        // Continue watching row. The order check below needs both to be drawn.
        TestSupport.waitFor(() -> screen().contains("Star Cadet Mei")
                && after(screen(), "Continue watching").equals("Midnight Ferry"));
        List<String> shown = screen();
        assertTrue(shown.indexOf("Drama") < shown.indexOf("Variety")
                && shown.indexOf("Variety") < shown.indexOf("Documentary")
                && shown.indexOf("Documentary") < shown.indexOf("Anime"));

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The category submenu is the drawer menu's last item. Its titles must be "All" followed
        // by the remote category order, and the selected entry, index 0 ("All"), carries the check
        // icon.
        Menu categories = menu.getItem(menu.size() - 1).getSubMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) titles.add(categories.getItem(i).getTitle().toString());
        assertEquals(Arrays.asList("All", "Drama", "Variety", "Documentary", "Anime"), titles);
        assertEquals(R.drawable.ic_check, shadowOf(categories.getItem(0).getIcon()).getCreatedFromResId());

        // Index 1 is "Drama". Choosing it swaps the per-category sections for fixed ones (Updated,
        // Newest, Suggestions), while Continue watching stays in place.
        activity.onNavigationItemSelected(categories.getItem(1));
        TestSupport.waitFor(() -> screen().containsAll(Arrays.asList("Updated", "Newest", "Suggestions",
                "Kowloon Clockmaker"))
                && after(screen(), "Continue watching").equals("Midnight Ferry"));
        shown = screen();
        // Other categories' titles and headers must vanish. The choice is stored under
        // currentCategory, the same key SearchActivityTest sets to filter its results.
        assertFalse(shown.contains("Weekend Kitchen") || shown.contains("Anime"));
        assertEquals("Drama", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("currentCategory", null));
    }

    // With "All" and an empty table the sections come once the catalogue loads; a category
    // section whose titles are all gone is hidden.
    @Test
    public void categorySectionsFollowTheTable() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The selection "1" is true for every row, so this empties the table before the screen is
        // built.
        resolver.delete(VideoContract.VideoEntry.CONTENT_URI, "1", null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading with the MainActivity itself as context checks that the open screen picks up
        // rows inserted after it started.
        TestSupport.loadCatalogue(activity);
        TestSupport.waitFor(() -> screen().containsAll(Arrays.asList("Drama", "Anime", "Star Cadet Mei")));
        // Removing every Anime row after the sections are drawn must hide that header while the
        // other categories stay.
        resolver.delete(VideoContract.VideoEntry.CONTENT_URI, "category = ?", new String[]{"Anime"});
        TestSupport.waitFor(() -> !screen().contains("Anime"));
        assertTrue(screen().containsAll(Arrays.asList("Drama", "Variety", "Documentary")));
    }

    // Search, FAQ and share open their screens; back asks once more before leaving.
    @Test
    public void toolbarDrawerActionsAndBack() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedActivity pops the recorded intent, so each later call sees only the
        // screens opened after it.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        assertEquals(SearchActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        NavigationView nav = activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_faq));
        // Nothing resolves the FAQ link yet, so the first attempt only shows this toast and starts
        // no activity.
        assertEquals("No app can open this link", ShadowToast.getTextOfLatestToast());
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        // Registers one activity component for ACTION_VIEW on http and for ACTION_CHOOSER, both
        // with the default category, so the FAQ link and the share chooser both resolve from here
        // on.
        ComponentName handler = new ComponentName("org.example.browser", "Browser");
        pm.addActivityIfNotPresent(handler);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_CHOOSER}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (action.equals(Intent.ACTION_VIEW)) filter.addDataScheme("http");
            pm.addIntentFilterForActivity(handler, filter);
        }
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_faq));
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestSupport.server().baseUrl() + "web/faq", faq.getDataString());
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_share));
        // Share starts a chooser; the send intent it wraps is read from EXTRA_INTENT, and its
        // EXTRA_TEXT is the website link.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(TestSupport.server().baseUrl() + "web", share.getStringExtra(Intent.EXTRA_TEXT));

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Passing false skips the animation, so the drawer state changes at once. With the drawer
        // open, back closes it and must show no toast.
        drawer.openDrawer(GravityCompat.START, false);
        int toasts = ShadowToast.shownToastCount();
        activity.onBackPressed();
        assertEquals(toasts, ShadowToast.shownToastCount());
        drawer.closeDrawer(GravityCompat.START, false);
        // With the drawer closed, the first back only warns and the activity keeps running; the
        // second back finishes it.
        activity.onBackPressed();
        assertEquals("Press back again to leave", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
