/*
 * Robolectric tests of the favourites screen, reached the way a user reaches it. Favourites are
 * stored first, the Heroes category screen is opened and its favourites button clicked, and the
 * intent this starts builds FoveriteActivity. The tests check that the grid follows database order
 * and that Prev and Next stop at the ends. They also check that removing a favourite shows a
 * neighbour until none is left, and that download and share write JPEG files. Helpers and the
 * per-test Glide reset come from StickerCategoryListTest.
 */
package com.sylano.stickers.hollywoodhero;

import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.app;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.assertJpeg;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.grantStorage;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.iconOf;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.openCategory;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.savedFiles;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.sharedUri;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.tap;
import static com.sylano.stickers.hollywoodhero.StickerCategoryListTest.waitForImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.sylano.stickers.hollywoodhero.database.DbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FoveriteActivityTest {

    /**
     * Three paths share the Heroes folder and one sits in Action, so the favourites list mixes
     * categories.
     */
    static final String H1 = "///android_asset/stickers/Heroes/hero1.png";
    static final String H2 = "///android_asset/stickers/Heroes/hero2.png";
    static final String H3 = "///android_asset/stickers/Heroes/hero3.png";
    static final String A1 = "///android_asset/stickers/Action/action1.png";

    /**
     * Kept so a test can bring the category screen back after the favourites screen finishes.
     */
    ActivityController<StickerCategoryList> category;

    @Before
    public void newGlide() throws Exception {
        // Runs the same Glide teardown before each test as the category tests do.
        new StickerCategoryListTest().newGlide();
    }

    /** Stores the favourites in order and opens the favourites screen from the category screen. */
    FoveriteActivity openFavourites(String... paths) {
        // Granted first, because without it the category screen asks for storage and a grid tap
        // opens nothing.
        grantStorage();
        DbHelper dbhelper = new DbHelper(app());
        for (String path : paths) {
            // Inserted one at a time, so the autoincrement ids, and with them the list order,
            // follow the argument order.
            dbhelper.insertFavorite(path);
        }
        category = openCategory("Heroes");
        category.get().imgbtnGotoFoverite.performClick();
        // Paused and stopped as Android does when another activity covers it, so a later
        // restart().resume() can bring it back.
        category.pause().stop();
        // The next started intent is the one the favourites button fired, so FoveriteActivity gets
        // whatever the category screen put in it.
        return Robolectric.buildActivity(FoveriteActivity.class,
                shadowOf(category.get()).getNextStartedActivity()).setup().get();
    }

    static String shown(FoveriteActivity activity) {
        // The sticker in the preview is the list entry at the screen's current index.
        return activity.foveriteList.get(activity.strPos);
    }

    @Test
    public void favouritesScreenListsAndOpensFavouritesInOrder() throws Exception {
        FoveriteActivity activity = openFavourites(H2, A1, H1);
        AdapterView<?> grid = activity.findViewById(R.id.gridFavoriteItems);
        assertEquals(3, grid.getCount());
        // H2, A1, H1 is insertion order, not path or category order, which shows the grid follows
        // the database ids.
        assertEquals(Arrays.asList(H2, A1, H1), Arrays.asList(grid.getItemAtPosition(0), grid.getItemAtPosition(1), grid.getItemAtPosition(2)));

        // Index 1 is A1; the preview opens with the selected favourite icon, as every entry here
        // is a favourite.
        tap(grid, 1);
        assertEquals(View.VISIBLE, activity.rltBottomView.getVisibility());
        assertEquals(R.drawable.ic_favorites_sel, iconOf(activity.imgbtnFavorite));
        waitForImage(activity.imgOpen);
        // From A1 at index 1, one Next reaches H1 at index 2, the last entry, and disables Next;
        // two Prev clicks then go 2 to 1 to 0 and disable Prev on H2.
        activity.imgbtnNext.performClick();
        assertEquals(H1, shown(activity));
        assertFalse(activity.imgbtnNext.isEnabled());
        activity.imgbtnPrev.performClick();
        activity.imgbtnPrev.performClick();
        assertEquals(H2, shown(activity));
        assertFalse(activity.imgbtnPrev.isEnabled());

        // Download writes a JPEG into the Stickers folder, and share then writes .share.jpg beside
        // it and sends its URI through a chooser.
        activity.findViewById(R.id.imgbtnDownload).performClick();
        assertEquals("Sticker saved", ShadowToast.getTextOfLatestToast());
        assertJpeg(savedFiles()[0]);
        activity.findViewById(R.id.imgbtnShare).performClick();
        File shared = new File(savedFiles()[0].getParentFile(), ".share.jpg");
        assertJpeg(shared);
        assertEquals(Uri.fromFile(shared), sharedUri());
    }

    @Test
    public void removingFavouritesShowsANeighbourUntilNoneIsLeft() {
        // Four favourites, so that removal can be tried in the middle, at the end, at the start
        // and on the last one.
        FoveriteActivity activity = openFavourites(H1, H2, H3, A1);
        AdapterView<?> grid = activity.gridFavoriteItems;
        DbHelper dbhelper = new DbHelper(app());

        // In the middle: the next one moves into its place.
        tap(grid, 1);
        activity.imgbtnFavorite.performClick();
        assertEquals("Favorite removed", ShadowToast.getTextOfLatestToast());
        // H2 leaves the database and the grid shrinks to 3, while index 1 now holds H3.
        assertEquals(Arrays.asList(H1, H3, A1), dbhelper.getAllFoveriteList());
        assertEquals(3, activity.gridFavoriteItems.getCount());
        assertEquals(H3, shown(activity));

        // At the end: the one before it shows.
        activity.imgbtnNext.performClick();
        // Next from index 1 reaches A1 at index 2; removing it leaves H1 and H3, and the index
        // falls back to 1, which shows H3 as the last entry.
        activity.imgbtnFavorite.performClick();
        assertEquals(Arrays.asList(H1, H3), dbhelper.getAllFoveriteList());
        assertEquals(H3, shown(activity));
        assertFalse(activity.imgbtnNext.isEnabled());

        // At the start, leaving one: both Prev and Next are blank.
        activity.imgbtnPrev.performClick();
        // Prev reaches H1 at index 0; removing it leaves only H3, shown at index 0.
        activity.imgbtnFavorite.performClick();
        assertEquals(Arrays.asList(H3), dbhelper.getAllFoveriteList());
        assertEquals(H3, shown(activity));
        assertEquals(R.drawable.ic_blank, iconOf(activity.imgbtnPrev));
        assertEquals(R.drawable.ic_blank, iconOf(activity.imgbtnNext));

        // The last one: the preview closes.
        activity.imgbtnFavorite.performClick();
        // Removing the sole entry empties the database and the grid and hides the preview.
        assertEquals(0, dbhelper.getAllFoveriteList().size());
        assertEquals(0, activity.gridFavoriteItems.getCount());
        assertEquals(View.GONE, activity.rltBottomView.getVisibility());

        // Back on the category screen, the icon follows.
        activity.imgbtnBack.performClick();
        // The on-screen back button finishes the screen with the slide_right exit animation.
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        // After restart and resume the category screen reflects the database again; hero3 at grid
        // index 2 was H3, now removed, so its icon is unselected.
        category.restart().resume();
        tap(category.get().gridCategoryItems, 2);
        assertEquals(R.drawable.ic_favorites, iconOf(category.get().imgbtnFavorite));
    }

    @Test
    public void backKeyDoesNothing() {
        FoveriteActivity activity = openFavourites(H1);
        // The system back key leaves the screen open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }
}
