/*
 * Robolectric tests for the launcher and the category screen, plus static helpers that the
 * favourites tests also use. Most tests reach StickerCategoryList as a user does: MainActivity is
 * built, the category row is clicked, and the started intent builds the screen. The tests cover
 * the category list and grid, the storage permission flow, and the preview with Prev and Next.
 * They also cover the sticker counter that decides when the ad listener is set again, the
 * favourite toggle, download and share, and the banner that shows only when online. State outside
 * each activity (application permissions, the database, external storage and the static counter)
 * carries between steps.
 */
package com.sylano.stickers.hollywoodhero;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.sylano.stickers.hollywoodhero.database.DbHelper;
import com.sylano.stickers.hollywoodhero.utils.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StickerCategoryListTest {

    /**
     * The first Heroes sticker, in the full-path form that the grid items and the favourites table
     * use.
     */
    static final String HERO1 = "///android_asset/stickers/Heroes/hero1.png";

    /**
     * Glide keeps one instance for the whole run; a load left unfinished by an earlier test would
     * hold back the same load in the next one.
     */
    @Before
    public void newGlide() throws Exception {
        // tearDown is reached through reflection and made accessible, then invoked as a static
        // method with a null receiver.
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantStorage() {
        // The grant is made on the application, so every activity built afterwards passes its
        // storage check.
        shadowOf(app()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
    }

    /** Taps the category on the launcher and returns the intent that it starts. */
    static Intent tapCategory(String category) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity sets the ListView itself as content, so it is the first child of the
        // content frame.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(category)) {
                // Clicks every matching row. With unique category names that is at most one, and
                // no match starts nothing, so the result is null.
                list.performItemClick(null, i, i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    static ActivityController<StickerCategoryList> openCategory(String category) {
        // setup() takes the screen through create, start, post-create, resume and visible, so the
        // controller returned holds a resumed activity.
        return Robolectric.buildActivity(StickerCategoryList.class, tapCategory(category)).setup();
    }

    static void tap(AdapterView<?> grid, int position) {
        // A null view with the position as id matches the adapter, whose ids are positions.
        grid.performItemClick(null, position, position);
    }

    static int iconOf(ImageView view) {
        // Returns the resource id the drawable was built from, so icons are compared by resource
        // and not by pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void waitForImage(ImageView view) throws InterruptedException {
        // Glide decodes off the main thread and posts its result, so the loop alternates running
        // main-looper tasks with 25 ms sleeps. It stops as soon as a drawable appears or after 400
        // rounds, about 10 s.
        for (int i = 0; i < 400 && view.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertNotNull(view.getDrawable());
    }

    static File[] savedFiles() {
        // The Stickers folder on external storage, where downloads and the share copy go;
        // listFiles gives null if the folder is missing.
        return new File(Environment.getExternalStorageDirectory(), "Stickers").listFiles();
    }

    static void assertJpeg(File file) throws Exception {
        try (FileInputStream in = new FileInputStream(file)) {
            // Every JPEG file starts with these two bytes, so the format is checked without
            // decoding.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    static Uri sharedUri() {
        // The share is started through a chooser, so the recorded intent is ACTION_CHOOSER with
        // the ACTION_SEND intent inside EXTRA_INTENT.
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void launcherOpensTheTappedCategory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // Two categories, in the order the asset listing gives them.
        assertEquals(2, list.getCount());
        assertEquals("Action", list.getItemAtPosition(0));
        assertEquals("Heroes", list.getItemAtPosition(1));

        // Row 1 is Heroes; the started intent names StickerCategoryList and carries the category
        // extra with a slide_left enter animation.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(StickerCategoryList.class.getName(), intent.getComponent().getClassName());
        assertEquals("Heroes", intent.getStringExtra("category"));
        assertEquals(R.anim.slide_left, shadowOf(main).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void categoryScreenShowsEveryStickerOfItsFolder() throws Exception {
        grantStorage();
        StickerCategoryList activity = openCategory("Heroes").get();

        // The header shows the name taken from the intent extra.
        assertEquals("Heroes", ((TextView) activity.findViewById(R.id.txtCategoryName)).getText().toString());
        AdapterView<?> grid = activity.findViewById(R.id.gridCategoryItems);
        assertEquals(3, grid.getCount());
        for (int i = 0; i < 3; i++) {
            // Items are full asset paths in folder order: hero1 to hero3 at indices 0 to 2.
            assertEquals("///android_asset/stickers/Heroes/hero" + (i + 1) + ".png", grid.getItemAtPosition(i));
        }
        // Idling runs the tasks posted during setup; then the first cell must receive its image.
        shadowOf(Looper.getMainLooper()).idle();
        waitForImage((ImageView) grid.getChildAt(0));
    }

    @Test
    public void storagePermissionIsAskedForAndAskedAgainAfterDenial() {
        // Without permission, onResume asks, and so does a grid tap, which opens nothing.
        StickerCategoryList activity = openCategory("Heroes").get();
        ShadowActivity shadow = shadowOf(activity);
        String[] both = {READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(both, shadow.getLastRequestedPermission().requestedPermissions);
        tap(activity.gridCategoryItems, 0);
        // The grid tap asks again with request code 11, and the preview stays hidden.
        assertEquals(11, shadow.getLastRequestedPermission().requestCode);
        assertEquals(View.GONE, activity.rltBottomView.getVisibility());

        // Denied while the rationale should show: the dialog's NO asks for both again.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        activity.onRequestPermissionsResult(11, both,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With the rationale flag on, the denied result brings up a dialog, whose title is
        // checked.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Denide permissions ?", shadowOf(dialog).getTitle().toString());
        ShadowActivity.PermissionsRequest before = shadow.getLastRequestedPermission();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling delivers the request from the click, and a new request object shows that it is a
        // fresh request and not the earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, shadow.getLastRequestedPermission());
        assertArrayEquals(both, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(11, shadow.getLastRequestedPermission().requestCode);

        // Granted: the favourites are read again from the database.
        new DbHelper(app()).insertFavorite(HERO1);
        // The grant is in place before the result arrives, so storage checks made during the
        // callback pass.
        grantStorage();
        activity.onRequestPermissionsResult(11, both,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        tap(activity.gridCategoryItems, 0);
        // HERO1 was stored only after the screen started, so a selected icon shows that the
        // favourites were reread on the grant.
        assertEquals(R.drawable.ic_favorites_sel, iconOf(activity.imgbtnFavorite));
    }

    @Test
    public void gridTapOpensThePreviewAndATouchOutsideClosesIt() throws Exception {
        grantStorage();
        StickerCategoryList activity = openCategory("Heroes").get();
        tap(activity.gridCategoryItems, 1);

        assertEquals(View.VISIBLE, activity.rltBottomView.getVisibility());
        // The preview appears with an animation attached to it.
        assertNotNull(activity.rltBottomView.getAnimation());
        waitForImage(activity.imgOpen);
        activity.findViewById(R.id.rltOpenSticker).performClick();
        activity.findViewById(R.id.rltActionLayout).performClick();
        // Clicks on the sticker area and on the action bar leave the preview open; a click on the
        // surrounding container closes it.
        assertEquals(View.VISIBLE, activity.rltBottomView.getVisibility());
        activity.rltBottomView.performClick();
        assertEquals(View.GONE, activity.rltBottomView.getVisibility());

        tap(activity.gridCategoryItems, 1);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) on the container closes the preview without a full click.
        activity.rltBottomView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.GONE, activity.rltBottomView.getVisibility());
    }

    @Test
    public void prevAndNextPageThroughTheCategoryAndCountStickers() {
        grantStorage();
        StickerCategoryList activity = openCategory("Heroes").get();
        // An array lets the anonymous AdView subclass increment the count from inside.
        final int[] listenersSet = {0};
        // This banner only counts setAdListener calls, which shows each time the screen attaches a
        // new listener.
        activity.mAdView = new AdView(activity) {
            @Override
            public void setAdListener(AdListener listener) {
                listenersSet[0]++;
            }
        };
        // The counter is static and shared across tests, so it is reset here.
        utils.selectSticker = 0;

        tap(activity.gridCategoryItems, 0);
        assertEquals(1, utils.selectSticker);
        assertEquals(1, listenersSet[0]);
        // At index 0 Prev is disabled with the blank icon, while Next shows its arrow.
        assertFalse(activity.imgbtnPrev.isEnabled());
        assertEquals(R.drawable.ic_blank, iconOf(activity.imgbtnPrev));
        assertEquals(R.drawable.ic_next, iconOf(activity.imgbtnNext));

        activity.imgbtnNext.performClick();
        activity.imgbtnNext.performClick();
        // Each Next counts a sticker too: 1 + 2 = 3, ending at index 2, the last of three.
        assertEquals(3, utils.selectSticker);
        assertEquals(2, (int) activity.strPos);
        assertFalse(activity.imgbtnNext.isEnabled());
        assertEquals(R.drawable.ic_blank, iconOf(activity.imgbtnNext));
        assertTrue(activity.imgbtnPrev.isEnabled());
        assertEquals(R.drawable.ic_pre, iconOf(activity.imgbtnPrev));

        // One Prev from the end enables Next again.
        activity.imgbtnPrev.performClick();
        assertEquals(1, (int) activity.strPos);
        assertTrue(activity.imgbtnNext.isEnabled());

        // The second tap leaves the listener; past nextAdCount each tap sets a new one.
        tap(activity.gridCategoryItems, 0);
        assertEquals(1, listenersSet[0]);
        // With the counter at nextAdCount, 10, the next tap moves it past the threshold and sets a
        // second listener.
        utils.selectSticker = utils.nextAdCount;
        tap(activity.gridCategoryItems, 0);
        assertEquals(2, listenersSet[0]);
    }

    @Test
    public void favouriteToggleIsStoredAndKeptAcrossStarts() {
        grantStorage();
        StickerCategoryList activity = openCategory("Heroes").get();
        tap(activity.gridCategoryItems, 0);
        // hero1 starts unselected because the favourites table is empty.
        assertEquals(R.drawable.ic_favorites, iconOf(activity.imgbtnFavorite));

        activity.imgbtnFavorite.performClick();
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorites_sel, iconOf(activity.imgbtnFavorite));
        // The toggle writes the full path to the database.
        assertEquals(Arrays.asList(HERO1), new DbHelper(app()).getAllFoveriteList());

        // A fresh screen reads the stored favourite, so the selected state survives a new start.
        StickerCategoryList again = openCategory("Heroes").get();
        tap(again.gridCategoryItems, 0);
        assertEquals(R.drawable.ic_favorites_sel, iconOf(again.imgbtnFavorite));

        again.imgbtnFavorite.performClick();
        assertEquals("Removed from favorites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_favorites, iconOf(again.imgbtnFavorite));
        // Toggling off deletes the row and leaves the table empty.
        assertEquals(new ArrayList<String>(), new DbHelper(app()).getAllFoveriteList());
    }

    @Test
    public void downloadWritesAJpegAndShareStartsAChooserWithIt() throws Exception {
        grantStorage();
        StickerCategoryList activity = openCategory("Heroes").get();
        // Index 2 is hero3.
        tap(activity.gridCategoryItems, 2);

        activity.findViewById(R.id.imgbtnDownload).performClick();
        File[] saved = savedFiles();
        assertEquals(1, saved.length);
        // Saved names are digits followed by image.jpg.
        assertTrue(saved[0].getName().matches("\\d+image\\.jpg"));
        assertJpeg(saved[0]);
        assertEquals("Sticker saved", ShadowToast.getTextOfLatestToast());
        // Download also broadcasts a media-scanner request carrying the new file's URI.
        Intent scan = shadowOf(app()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(saved[0]), scan.getData());

        // Toasts are reset so the check below can show that sharing shows no toast.
        ShadowToast.reset();
        activity.findViewById(R.id.imgbtnShare).performClick();
        File shared = new File(saved[0].getParentFile(), ".share.jpg");
        assertJpeg(shared);
        // Share writes .share.jpg beside the downloads and shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.fromFile(shared), sharedUri());

        // A download after the share gets its own name again.
        activity.findViewById(R.id.imgbtnDownload).performClick();
        // The folder now holds the first download, .share.jpg and the new download: 3 files.
        assertEquals(3, savedFiles().length);
    }

    @Test
    public void downloadFailsWithAToastWhenTheFolderCannotBeMade() throws Exception {
        // A plain temporary file used as external storage means Stickers cannot be created under
        // it, so the download fails.
        File notADirectory = File.createTempFile("storage", ".txt");
        ShadowEnvironment.setExternalStorageDirectory(notADirectory.toPath());
        grantStorage();
        StickerCategoryList activity = openCategory("Heroes").get();
        tap(activity.gridCategoryItems, 0);

        activity.findViewById(R.id.imgbtnDownload).performClick();
        assertEquals("Sticker could not be saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gotoFavouritesAndBack() {
        grantStorage();
        StickerCategoryList activity = openCategory("Heroes").get();
        activity.imgbtnGotoFoverite.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FoveriteActivity.class.getName(), intent.getComponent().getClassName());
        // Opening favourites uses the slide_left enter animation.
        assertEquals(R.anim.slide_left, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());

        // The back key does not finish the category screen; the on-screen back button does,
        // sliding right.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.imgbtnBack.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(R.anim.slide_right, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
    }

    @Test
    public void bannerShowsOnlyWhenOnline() {
        grantStorage();
        StickerCategoryList online = openCategory("Heroes").get();
        // Built without an intent, since only its banner is checked.
        FoveriteActivity onlineFavourites = Robolectric.buildActivity(FoveriteActivity.class).setup().get();
        // Idling runs tasks posted during setup, such as a banner's onAdLoaded callback, before
        // visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, online.findViewById(R.id.adView).getVisibility());
        assertEquals(View.VISIBLE, onlineFavourites.findViewById(R.id.adView).getVisibility());

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info utils.isOnline returns false, and both new screens hide the
        // banner.
        shadowOf(cm).setActiveNetworkInfo(null);
        StickerCategoryList offline = openCategory("Heroes").get();
        FoveriteActivity favourites = Robolectric.buildActivity(FoveriteActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, offline.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, favourites.findViewById(R.id.adView).getVisibility());
    }
}
