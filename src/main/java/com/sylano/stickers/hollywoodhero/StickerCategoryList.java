/*
 * Shows every sticker of one asset category in a grid and opens a tapped sticker in a bottom panel
 * with previous/next, favorite toggle, save and share. The category name from the launching intent
 * is turned by listAssetFiles into asset paths in categoryItems; the grid adapter and the panel
 * both read that list, and strPos selects the sticker the panel buttons act on. foveriteList is
 * read from DbHelper and changed together with it, so favorite icons reflect stored state. Saving
 * and sharing both go through saveBitmapImage, which uses the isShare flag to pick the file name
 * and leaves the written file's URI in SharePath. Item clicks need both storage permissions, and a
 * banner ad is loaded on create with its listener reattached on resume and as stickers are
 * counted.
 */
package com.sylano.stickers.hollywoodhero;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.sylano.stickers.hollywoodhero.adapter.adpStickerCategoryItems;
import com.sylano.stickers.hollywoodhero.database.DbHelper;
import com.sylano.stickers.hollywoodhero.utils.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements OnTouchListener only so that rltBottomView can close the sticker panel on touch.
 */
public class StickerCategoryList extends AppCompatActivity implements View.OnTouchListener {

    GridView gridCategoryItems;
    ArrayList<String> categoryItems;

    Context mcontext;
    String categoryName = "";

    AssetManager assetManager;

    RelativeLayout rltBottomView, rltOpenSticker, rltActionLayout;
    ImageView imgOpen;

    ImageButton imgbtnBack, imgbtnFavorite, imgbtnGotoFoverite, imgbtnPrev, imgbtnNext;
    TextView txtCategoryName;

    /**
     * File URI written by saveBitmapImage and read by the share button right after the save
     * returns.
     */
    Uri SharePath;

    public AdView mAdView;
    /**
     * Static, so the latest request is shared by every instance of this screen.
     */
    public static AdRequest adRequest;


    /**
     * Set just before saveBitmapImage to request the fixed share file name and no toast;
     * saveBitmapImage resets it on each of its paths.
     */
    Boolean isShare = false;
    DbHelper dbhelper;
    ArrayList<String> foveriteList;
    /**
     * Index into categoryItems of the sticker shown in the panel; the prev, next, favorite,
     * download and share buttons all act on it.
     */
    Integer strPos = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_list_activity);

        getSupportActionBar().hide();

        initBannerAd();

        mcontext = this;
        dbhelper = new DbHelper(this);
        // Loaded before any permission check; onResume and a granted permission result load it
        // again.
        foveriteList = dbhelper.getAllFoveriteList();

        getSupportActionBar().hide();
        // Must run before the category block below, which writes to txtCategoryName, and before
        // initAction, which attaches listeners to the views found here.
        init();

        // Without a category extra, categoryItems is never built and the grid gets no adapter, so
        // it stays empty.
        if (getIntent().getStringExtra("category") != null) {
            // categoryName is set before listAssetFiles because that method builds each path from
            // this field, not from its argument.
            categoryName = getIntent().getStringExtra("category");
            listAssetFiles("stickers/" + getIntent().getStringExtra("category"));
            txtCategoryName.setText(getIntent().getStringExtra("category"));
            setAdapter();
        }
        initAction();
    }

    public void init() {

        gridCategoryItems = findViewById(R.id.gridCategoryItems);
        rltOpenSticker = findViewById(R.id.rltOpenSticker);
        rltBottomView = findViewById(R.id.rltBottomView);
        rltActionLayout = findViewById(R.id.rltActionLayout);
        imgOpen = findViewById(R.id.imgOpen);
        imgbtnFavorite = findViewById(R.id.imgbtnFavorite);
        imgbtnGotoFoverite = findViewById(R.id.imgbtnGotoFoverite);
        imgbtnBack = findViewById(R.id.imgbtnBack);
        imgbtnPrev = findViewById(R.id.imgbtnPrev);
        imgbtnNext = findViewById(R.id.imgbtnNext);
        txtCategoryName = findViewById(R.id.txtCategoryName);
    }

    public void initAction() {

        gridCategoryItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Without both storage permissions the panel is not opened and a request is made
                // instead; counting and the prev/next state below still run.
                if (checkPermission()) {
                    rltBottomView.setVisibility(View.VISIBLE);

                    Animation slide = AnimationUtils.loadAnimation(mcontext, R.anim.bottom_up);
                    slide.setDuration(500);
                    rltBottomView.setAnimation(slide);
                    rltBottomView.animate();
                    slide.start();

                    // strPos is set before setOpenImage so the panel buttons act on the clicked
                    // sticker.
                    strPos = position;

                    setOpenImage(categoryItems.get(strPos));
                } else {
                    requestPermission();
                }

                // Every grid click is counted, including one that only triggers a permission
                // request; countSticker may then reattach the ad listener.
                utils.CountSticker(mcontext);
                countSticker();
                setNextPrevEnable();
            }
        });

        // onTouch returns false, so the click listener below still gets the tap; either one hides
        // the panel.
        rltBottomView.setOnTouchListener(this);

        rltBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rltBottomView.setVisibility(View.GONE);
            }
        });

        // An empty listener still makes the layout clickable, so taps on it are consumed here
        // instead of falling through to an enclosing view.
        rltOpenSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        rltActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        findViewById(R.id.imgbtnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // At the first sticker nothing changes, but the tap is still counted.
                if (strPos > 0) {
                    strPos--;
                    setOpenImage(categoryItems.get(strPos));
                }

                utils.CountSticker(mcontext);
                setNextPrevEnable();
            }
        });

        findViewById(R.id.imgbtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the last index; with 5 stickers strPos never passes 4.
                if (strPos < categoryItems.size() - 1) {
                    strPos++;
                    setOpenImage(categoryItems.get(strPos));
                }

                utils.CountSticker(mcontext);
                setNextPrevEnable();
            }
        });

        findViewById(R.id.imgbtnFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles by full path: a sticker not yet in the list is inserted in both database
                // and memory, otherwise removed from both, so the two stay in step.
                if (!foveriteList.contains(categoryItems.get(strPos))) {
                    dbhelper.insertFavorite(categoryItems.get(strPos));
                    foveriteList.add(categoryItems.get(strPos));
                    utils.SuccessToast(mcontext, getResources().getString(R.string.add_to_foverite));
                } else {
                    foveriteList.remove(categoryItems.get(strPos));
                    dbhelper.deleteFavorite(categoryItems.get(strPos));
                    utils.SuccessToast(mcontext, getResources().getString(R.string.remove_to_foverite));
                }
                setFavoriteMode(categoryItems.get(strPos));
            }
        });

        findViewById(R.id.imgbtnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isShare is false here, so the file gets a timestamped name and a success toast
                // is shown.
                saveBitmapImage(categoryItems.get(strPos));
            }
        });

        findViewById(R.id.imgbtnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag makes saveBitmapImage overwrite one fixed share file without a toast;
                // sharing then uses the URI that save just set.
                isShare = true;
                saveBitmapImage(categoryItems.get(strPos));
                utils.shareImage(mcontext, SharePath);
            }
        });

        imgbtnGotoFoverite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mcontext, FoveriteActivity.class);
                startActivity(i);
                activityStartAnimationOverride();
            }
        });

        imgbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                activityFinishAnimationOverride();
            }
        });
    }

    /**
     * Lists the file names under the category's asset folder and stores each as a full asset path.
     * For example path "stickers/Action" with file "a.png" gives
     * "///android_asset/stickers/Action/a.png". Returns false on IOException, leaving the list
     * empty.
     */
    private boolean listAssetFiles(String path) {
        categoryItems = new ArrayList<>();

        String[] list;
        try {
            list = getAssets().list(path);
            if (list.length > 0) {
                for (String file : list) {
                    if (!categoryItems.contains(file))
                        categoryItems.add("///android_asset/stickers/" + categoryName + "/" + file);
                }
            }
        } catch (IOException e) {
            return false;
        }

        return true;
    }

    public void setAdapter() {
        // The adapter gets the same list instance, so grid positions match indices in
        // categoryItems.
        adpStickerCategoryItems adapter = new adpStickerCategoryItems(mcontext, categoryName, categoryItems);
        gridCategoryItems.setAdapter(adapter);
    }

    public void setOpenImage(String path) {
        Glide.with(mcontext)
                .load(path)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(imgOpen);

        // Syncs the favorite icon each time a sticker is opened, including via prev/next.
        setFavoriteMode(path);
    }

    public void setFavoriteMode(String path) {
        // Compares whole path strings, so a sticker counts as a favorite only if the stored path
        // matches exactly.
        if (foveriteList.contains(path)) {
            imgbtnFavorite.setImageResource(R.drawable.ic_favorites_sel);
        } else {
            imgbtnFavorite.setImageResource(R.drawable.ic_favorites);
        }
    }

    // The back key is ignored on this screen.
    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch event on the panel background, including the first down event, hides it.
        if (v == rltBottomView) {
            rltBottomView.setVisibility(View.GONE);
        }

        return false;
    }

    public void saveBitmapImage(String path) {
        // Turns the Glide path back into an asset-relative name, e.g.
        // "///android_asset/stickers/Action/a.png" becomes "stickers/Action/a.png".
        String assetName = path.replace("///android_asset/", "");
        Bitmap bitmap = null;
        try {
            assetManager = getAssets();
            InputStream istr = assetManager.open(assetName);
            bitmap = BitmapFactory.decodeStream(istr);
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        FileOutputStream fos = null;
        try {
            // Writes into a folder named after the app string under the external storage root;
            // mkdirs runs only when the folder is missing.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdirs();
            }

            if (success) {
                File mypath;

                String imgName;
                // Shares reuse the dot-prefixed ".share.jpg", replaced on each share; saves get a
                // unique name, e.g. time 1000 gives "1000image.jpg".
                if (isShare)
                    imgName = ".share.jpg";
                else
                    imgName = (System.currentTimeMillis()) + "image.jpg";

                mypath = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/" + imgName);

                fos = new FileOutputStream(mypath);
                // Re-encodes the decoded asset as JPEG at quality 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

                SharePath = Uri.fromFile(mypath);

                // Asks the media scanner to index the new file so gallery apps can find it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, SharePath));

                if (!isShare)
                    utils.SuccessToast(mcontext, getResources().getString(R.string.save_image));

                isShare = false;
            } else {
                if (!isShare)
                    utils.ErrorToast(mcontext, getResources().getString(R.string.not_save_image));

                isShare = false;
            }

        } catch (IOException e) {
            isShare = false;
            e.printStackTrace();
        }
        // The stream is closed after both the success path and the IOException path.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public void initBannerAd() {

        mAdView = findViewById(R.id.adView);

        // Loads only when online; the listener below is attached either way.
        if (utils.isOnline(this)) {
            adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }

        reloadAd();
    }

    /**
     * Works on this screen's mAdView. Each call replaces the previous listener.
     */
    public void reloadAd() {
        if (mAdView != null) {
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Replaces the shared static request with a fresh one.
                    adRequest = new AdRequest.Builder().build();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner is made visible only once an ad has loaded.
                    mAdView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * The listener is reattached on the first counted sticker and whenever the count passes
     * utils.nextAdCount.
     */
    private void countSticker() {
        if (utils.selectSticker == 1) {
            reloadAd();
        }

        if (utils.selectSticker > utils.nextAdCount) {
            reloadAd();
        }
    }

    /**
     * The positive button is labeled "NO" and runs okListener, so answering "NO" to the deny
     * question asks again; "YES" just closes the dialog.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(mcontext).setTitle("Denide permissions ?")
                .setMessage(message)
                .setPositiveButton("NO", okListener)
                .setNegativeButton("YES", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 11 is the request code used by requestPermission and the re-request below.
        switch (requestCode) {
            case 11:
                if (grantResults.length > 0) {
                    // Results follow the order of the requested array: read storage first, write
                    // storage second.
                    boolean READ_STORAGE = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    boolean WRITE_STORAGE = grantResults[1] == PackageManager.PERMISSION_GRANTED;

                    if (READ_STORAGE && WRITE_STORAGE) {
                        // Reloads favorites once both permissions are granted.
                        foveriteList = dbhelper.getAllFoveriteList();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The rationale dialog appears only when Android says to explain the
                            // request; otherwise a denial ends here silently.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                showMessageOKCancel("Are You sure to denide this permission ?",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
                                                }
                                            }
                                        });
                            }
                        }
                    }
                }
                break;
        }
    }

    private boolean checkPermission() {

        int result1 = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both permissions must be granted; either one alone returns false.
        return result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so favorites changed elsewhere show up, and a
        // missing permission is requested again each time.
        if (checkPermission()) {
            foveriteList = dbhelper.getAllFoveriteList();
        } else {
            requestPermission();
        }
        // Reattaches the ad listener each time the screen resumes.
        reloadAd();
    }

    public void setNextPrevEnable() {

        // Prev is disabled and blanked at index 0 and Next at the last index; with one sticker
        // both are off, and with 3 stickers at strPos 2 only Next is off.
        if (strPos == 0) {
            imgbtnPrev.setEnabled(false);
            imgbtnPrev.setImageResource(R.drawable.ic_blank);
        } else {
            imgbtnPrev.setEnabled(true);
            imgbtnPrev.setImageResource(R.drawable.ic_pre);
        }

        if (categoryItems.size() - 1 == strPos) {
            imgbtnNext.setEnabled(false);
            imgbtnNext.setImageResource(R.drawable.ic_blank);
        } else {
            imgbtnNext.setEnabled(true);
            imgbtnNext.setImageResource(R.drawable.ic_next);
        }
    }

    public void activityStartAnimationOverride() {
        // The same slide animation serves as both enter and exit transition.
        overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
    }

    public void activityFinishAnimationOverride() {
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right);
    }
}
