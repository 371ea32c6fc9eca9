/*
 * Robolectric tests of two AppUtils helpers: ordering categories by the remote configuration that
 * TestSupport loads, and turning JSON array text into a list of strings.
 */
package fenririo.adrama.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fenririo.adrama.TestSupport;

import android.app.Activity;
import android.database.MatrixCursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    // Categories follow the remote category_order ("Drama,Variety,Documentary,Anime"); ones it
    // lacks follow in cursor order; ordered names the data lacks are left out.
    @Test
    public void orderedCategoryListFollowsRemoteOrder() {
        // Loads the remote configuration first, which supplies the category_order the ordering
        // follows.
        TestSupport.loadConfig(Robolectric.buildActivity(Activity.class).setup().get());

        MatrixCursor cursor = new MatrixCursor(new String[]{"category"});
        for (String category : new String[]{"Anime", "Documentary", "Drama", "Extra", "Music"}) {
            cursor.addRow(new Object[]{category});
        }
        // The cursor is positioned on its first row before orderedCategoryList reads it.
        cursor.moveToFirst();
        // Trace: the remote order gives Drama, then Documentary, then Anime, and Variety is
        // dropped because the cursor lacks it; Extra and Music follow in their cursor order.
        assertEquals(Arrays.asList("Drama", "Documentary", "Anime", "Extra", "Music"),
                AppUtils.orderedCategoryList(cursor));
    }

    // A JSON array text becomes its strings; null gives an empty list.
    @Test
    public void jsonArrayTextToList() {
        assertEquals(Arrays.asList("a", "b"), AppUtils.convertJSONArrayStrToListStr("[\"a\",\"b\"]"));
        assertTrue(AppUtils.convertJSONArrayStrToListStr(null).isEmpty());
    }
}
