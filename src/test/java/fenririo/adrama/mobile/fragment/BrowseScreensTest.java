/*
 * Opens MainActivity on each drawer screen (years, alphabet, favourites, offline) over the
 * catalogue that setUp loads into the provider. It reads the screen as the list of texts under the
 * content frame, in layout order. Titles added through the provider, favourites set through
 * VideoHelper and offline lists handed to OfflineFragment.onActivityResult must all show up
 * without reopening the activity. The tests wait with TestSupport.waitFor because rows fill in
 * after the screen opens.
 */
package fenririo.adrama.mobile.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import fenririo.adrama.R;
import fenririo.adrama.TestSupport;
import fenririo.adrama.data.VideoContract;
import fenririo.adrama.mobile.ui.MainActivity;
import fenririo.adrama.mobile.ui.MainActivityTest;
import fenririo.adrama.util.VideoHelper;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h4000dp")
public class BrowseScreensTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // The catalogue is loaded through a plain activity before any MainActivity exists, so each
        // screen opens on the full data set.
        TestSupport.loadCatalogue(Robolectric.buildActivity(Activity.class).setup().get());
    }

    private List<String> screen() {
        return MainActivityTest.texts(activity.findViewById(R.id.content_frame), new ArrayList<>());
    }

    /**
     * The key is the first four characters of the name, for example "Zebr" for "Zebra Crossing /
     * 斑馬線", so names passed here need at least four characters and a distinct start; the screens
     * show the part before " / " as the title.
     */
    private static void insert(String name, int year) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("key", name.substring(0, 4));
        values.put("category", "Drama");
        values.put("release", 0L);
        values.put("updated", 0L);
        values.put("production_year", year);
        RuntimeEnvironment.getApplication().getContentResolver().insert(VideoContract.VideoEntry.CONTENT_URI, values);
    }

    private void open(int navItem, String... shown) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // Calling onNavigationItemSelected switches the content frame as a tap in the drawer
        // would.
        activity.onNavigationItemSelected(menu.findItem(navItem));
        // Waits until every expected text is on screen, since the rows load after the screen
        // opens.
        TestSupport.waitFor(() -> screen().containsAll(Arrays.asList(shown)));
    }

    // One row per production year of the chosen category, newest first; choosing "All" in the
    // drawer reloads the rows; a title added later shows in its year's row.
    @Test
    public void yearsFollowCategory() {
        // The category is stored before opening, so the years screen starts on "Anime".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("currentCategory", "Anime").commit();
        open(R.id.nav_years, "2023", "Star Cadet Mei", "2021", "Paper Dragon");
        List<String> shown = screen();
        assertEquals("Star Cadet Mei", MainActivityTest.after(shown, "2023"));
        assertEquals("Paper Dragon", MainActivityTest.after(shown, "2021"));
        // Anime has no 2022 title, so that year gets no row, and Drama titles such as Harbour
        // Lights stay hidden.
        assertFalse(shown.contains("2022") || shown.contains("Harbour Lights"));

        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        // The first item in the submenu of the last menu entry is "All", which reloads the rows
        // across every category.
        activity.onNavigationItemSelected(menu.getItem(menu.size() - 1).getSubMenu().getItem(0));
        TestSupport.waitFor(() -> screen().containsAll(
                Arrays.asList("2023", "Harbour Lights", "2019", "Kowloon Clockmaker")));
        shown = screen();
        assertEquals("Kowloon Clockmaker", MainActivityTest.after(shown, "2019"));
        // Rows run newest year first: 2023 above 2022, and 2020 above 2019.
        assertTrue(shown.indexOf("2023") < shown.indexOf("2022") && shown.indexOf("2020") < shown.indexOf("2019"));
        insert("Zebra Crossing / 斑馬線", 2019);
        // The new 2019 title shows up right after the text 九龍鐘錶匠 while the screen stays open, so
        // the rows follow changes in the provider.
        TestSupport.waitFor(() -> MainActivityTest.after(screen(), "九龍鐘錶匠").equals("Zebra Crossing"));
    }

    // A row per first letter (case-insensitive), names not starting with A-Z under "#",
    // letters without titles hidden until a title for them is added.
    @Test
    public void alphabetRows() {
        // Both titles are inserted before opening: "1997 Nights" starts with a digit and "after
        // Dark" with a lower-case letter.
        insert("1997 Nights / 一九九七", 2000);
        insert("after Dark / 夜後", 2000);
        // The expected row headers, in order: only letters that have titles, A to W, then "#"
        // last; Z is missing until a Z title exists.
        List<String> letters = Arrays.asList("A", "H", "I", "K", "M", "O", "P", "Q", "S", "T", "W", "#");
        open(R.id.nav_alphabet, "after Dark", "Star Cadet Mei", "Weekend Kitchen", "1997 Nights");
        // Headers are picked out as the one-character texts, so the comparison covers exactly the
        // letter rows.
        TestSupport.waitFor(() -> screen().stream().filter(text -> text.length() == 1)
                .collect(Collectors.toList()).equals(letters));
        List<String> shown = screen();
        // "after Dark" sits under "A", so first letters are compared without case; "1997 Nights"
        // sits under "#".
        assertEquals("after Dark", MainActivityTest.after(shown, "A"));
        assertEquals("Star Cadet Mei", MainActivityTest.after(shown, "S"));
        assertEquals("1997 Nights", MainActivityTest.after(shown, "#"));
        insert("Zebra Crossing / 斑馬線", 2000);
        // Inserting a Z title adds the Z row while the screen is open.
        TestSupport.waitFor(() -> MainActivityTest.after(screen(), "Z").equals("Zebra Crossing"));
    }

    // The placeholder shows while there are no favourites; a favourite added elsewhere shows
    // up when the screen resumes, also after the last one was removed.
    @Test
    public void favouritesPlaceholderThenRow() {
        open(R.id.nav_favorite, "Titles you mark with the star show up here.");
        // While there are no favourites, only the placeholder shows, without the "Favorites"
        // header.
        assertFalse(screen().contains("Favorites"));
        VideoHelper.setFavorite(activity, "ot2022", true);
        // The pause and resume cycle makes the screen reread favourites set outside it.
        controller.pause().resume();
        TestSupport.waitFor(() -> screen().contains("Old Trams, New City"));
        // The row is the header followed by the title and its subtitle, the two halves of the
        // stored name.
        assertEquals(Arrays.asList("Favorites", "Old Trams, New City", "舊電車新城市"), screen());
        VideoHelper.setFavorite(activity, "ot2022", false);
        controller.pause().resume();
        // This is checked without waiting: after resume the last favourite is gone and the
        // placeholder is back at once.
        assertEquals(Arrays.asList("Titles you mark with the star show up here."), screen());
        VideoHelper.setFavorite(activity, "hl2023", true);
        controller.pause().resume();
        // A favourite added after the list went empty is still picked up on the next resume.
        TestSupport.waitFor(() -> screen().contains("Harbour Lights"));
    }

    // Host absent: without the external player the offline item is hidden and the screen shows
    // its empty view; then the offline list such a player returns is shown (movies, episodes,
    // storage, titles), "clear" hands its keys back to the player, and a later list replaces it.
    @Test
    public void offlineEmptyWithoutPlayerThenPlayerList() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // ShadowStatFs reports blocks of 4096 bytes, so 100 blocks give 409600 bytes, shown as 400
        // KB total, and 25 available blocks give 100 KB free.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25);
        open(R.id.nav_offline, "No downloaded episodes.");
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertFalse(nav.getMenu().findItem(R.id.nav_offline).isVisible());
        // No progress dialog stays open once the empty view is shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }

        OfflineFragment fragment = (OfflineFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        // Keys have the form ad_<key>_<episode>. The counts come from Harbour Lights' two episodes
        // and Midnight Ferry's one, giving 2 movies and 3 episodes. The ts2020 entry with value 5
        // and the "junk" key are left out.
        Intent result = new Intent().putExtra("OFFLINE_DATA",
                "{\"ad_hl2023_1\":2,\"ad_hl2023_2\":3,\"ad_ts2020_1\":5,\"ad_mf2021_4\":0,\"junk\":1}");
        // The result is delivered straight to the fragment, the way a reply from the player would
        // arrive.
        fragment.onActivityResult(0, Activity.RESULT_OK, result);
        TestSupport.waitFor(() -> screen().contains("Midnight Ferry") && screen().contains("Harbour Lights"));
        List<String> shown = screen();
        assertFalse(shown.contains("No downloaded episodes.") || shown.contains("Typhoon Signal Ten"));
        assertEquals("2", ((TextView) activity.findViewById(R.id.txtOfflineMovies)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.txtOfflineEpisodes)).getText().toString());
        assertEquals("Storage: 400 KB total, 100 KB free",
                ((TextView) activity.findViewById(R.id.txtStorage)).getText().toString());

        // Clear starts the player's offline activity with the three shown episode keys in the
        // "clear" extra.
        activity.findViewById(R.id.btnClear).performClick();
        Intent clear = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.example.extplayer.OfflineActivity", clear.getComponent().getClassName());
        assertEquals(3, clear.getStringArrayListExtra("clear").size());

        // An empty object brings back the empty view at once. The next list replaces the old one,
        // and ts2020 now shows because its value is 2.
        fragment.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("OFFLINE_DATA", "{}"));
        assertTrue(screen().contains("No downloaded episodes."));
        fragment.onActivityResult(0, Activity.RESULT_OK,
                new Intent().putExtra("OFFLINE_DATA", "{\"ad_ts2020_1\":2,\"ad_kc2019_1\":2}"));
        TestSupport.waitFor(() -> screen().contains("Typhoon Signal Ten") && screen().contains("Kowloon Clockmaker"));
    }
}
