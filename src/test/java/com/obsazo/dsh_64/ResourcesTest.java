/*
 * Robolectric tests that check the app's resources in the form its code relies on. The first test
 * inflates every layout file found on disk, except those in NOT_INFLATED_HERE. The second checks
 * that certain drawables are animations, decodable bitmaps, or have a width of their own. The
 * third reads app.properties and the font assets through the app's own helpers. Each test builds
 * and sets up its own AppCompatActivity, so no state passes between tests.
 */
package com.obsazo.dsh_64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obsazo.dsh_64.helpers.DSHStyleHelper;
import com.obsazo.dsh_64.util.PropertyReader;

/**
 * The app's layouts, drawables and assets as the app's code uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Layouts not inflated on their own: their fragments or views need the reader that hosts them. */
    private static final Set<String> NOT_INFLATED_HERE = new HashSet<>(Arrays.asList(
            // <fragment> tags, which create the fixed-layout readers' fragments
            "activity_read_fixed", "activity_reader_fixed",
            // EbookPageView asks the running ReaderFixedActivity for its web view client
            "fragment_ebook_page_double", "fragment_ebook_page_first", "fragment_ebook_page_last"));

    @Test
    public void everyLayoutInflatesWithTheAppTheme() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The path is relative to the working directory, so the test must run from the module
        // root; list() returns null when the directory is missing, which the next assert reports.
        String[] files = new File("src/main/res/layout").list();
        assertNotNull(files);
        int inflated = 0;
        for (String file : files) {
            // Every file there is expected to end in .xml: "main_menu.xml" becomes "main_menu",
            // the name of its generated R.layout field.
            String name = file.substring(0, file.length() - ".xml".length());
            if (NOT_INFLATED_HERE.contains(name)) {
                continue;
            }
            // A layout file with no matching R field throws NoSuchFieldException here, which fails
            // the test.
            int id = R.layout.class.getField(name).getInt(null);
            try {
                // A FrameLayout parent with attachToRoot false lets the root's layout params
                // resolve without adding the view anywhere.
                assertNotNull(activity.getLayoutInflater().inflate(id, new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                // Rewrapping the failure puts the layout's name in the message.
                throw new AssertionError("layout " + name + " does not inflate", e);
            }
            inflated++;
        }
        // The count pins the number of layout files: 68 files minus the 5 skipped means 63 must
        // inflate, so adding or removing a layout means changing 68.
        assertEquals(68 - NOT_INFLATED_HERE.size(), inflated);
    }

    @Test
    public void drawablesAreOfTheKindTheCodeUses() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Resources res = activity.getResources();

        // cast to AnimationDrawable (LoadingView, FranchiseFragment, MyStatsFragment, HBookAdapter, PreviewDownloadPopup)
        for (int id : new int[] {R.drawable.loading_anim, R.drawable.char_sparkles, R.drawable.book_sparkles1,
                R.drawable.book_sparkles2, R.drawable.book_sparkles3, R.drawable.book_sparkles4,
                R.drawable.star_anim, R.drawable.shooting_star_anim}) {
            assertTrue(res.getResourceEntryName(id),
                    ContextCompat.getDrawable(activity, id) instanceof AnimationDrawable);
        }
        // decoded with BitmapFactory (sign-in lightbox, fixed-layout reader, unlock slider)
        for (int id : new int[] {R.drawable.did_background, R.drawable.reader_background, R.drawable.placeholder_book}) {
            // decodeResource returns null for a resource that is not a decodable bitmap, such as
            // an XML drawable.
            assertNotNull(res.getResourceEntryName(id), BitmapFactory.decodeResource(res, id));
        }
        // sized by their intrinsic width (TrophyAdapter, PopoverView)
        for (int id : new int[] {R.drawable.trophy_progress_bar, R.drawable.popup_bg_up, R.drawable.popup_bg_down}) {
            // getIntrinsicWidth is -1 for drawables with no size of their own, such as color
            // drawables.
            assertTrue(res.getResourceEntryName(id), ContextCompat.getDrawable(activity, id).getIntrinsicWidth() > 0);
        }
    }

    @Test
    public void assetsTheCodeOpensByNameAreThere() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        PropertyReader properties = new PropertyReader(activity, "app.properties");
        assertEquals("http://127.0.0.1:8765/rest/", properties.getProperty("SERVICE_URL_SERVICE"));
        assertEquals("http://127.0.0.1:8765/cdn/", properties.getProperty("CDN_PATH"));
        // Only the presence of the version is checked, not its value.
        assertNotNull(properties.getProperty("CFBundleVersion"));

        TextView view = new TextView(activity);
        // A RuntimeException from any of the three helpers becomes a failure carrying its message;
        // other throwables pass through unchanged.
        try {
            DSHStyleHelper.applyMatterhornTo(view, activity);
            DSHStyleHelper.applyMatterhornSerifTo(view, activity);
            DSHStyleHelper.applyMatterhornSerifSemiBoldTo(view, activity);
        } catch (RuntimeException e) {
            fail("a font asset is missing: " + e);
        }
    }
}
