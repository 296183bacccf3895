/*
 * Shows the user's favorite stickers in a grid and opens a tapped one in a bottom overlay, where
 * it can be stepped through, removed from favorites, saved or shared. The favorites list is read
 * from the database once in onCreate. The same list backs both the grid adapter and the index
 * strPos, so grid positions and list indices match. Every overlay action reads strPos. Removing a
 * favorite changes the list in place and rebuilds the grid from it.
 */
package com.sylano.stickers.hollywoodhero;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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

public class FoveriteActivity extends AppCompatActivity implements View.OnTouchListener {

    GridView gridFavoriteItems;

    RelativeLayout rltOpenSticker, rltBottomView, rltActionLayout;

    ImageView imgOpen;
    ImageButton imgbtnFavorite, imgbtnPrev, imgbtnNext, imgbtnBack;
    /**
     * Index into foveriteList of the sticker shown in the overlay; set on grid tap and moved by
     * prev, next and remove.
     */
    Integer strPos = 0;

    Context mcontext;
    DbHelper dbhelper;
    ArrayList<String> foveriteList;
    AssetManager assetManager;
    /**
     * Read by saveBitmapImage to choose the share file name and to skip the save toast; set just
     * before saving for a share.
     */
    Boolean isShare = false;
    /**
     * Written by saveBitmapImage and read afterwards by the share handler, so the save must run
     * first.
     */
    Uri SharePath;

    public AdView mAdView;
    /**
     * Static, so the request is shared by every instance of this activity.
     */
    public static AdRequest adRequest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.foverite_activity);
        this.getSupportActionBar().hide();
        mcontext = this;
        dbhelper = new DbHelper(this);
        // Loaded before setAdapter runs, because the adapter and all handlers index into this
        // list.
        foveriteList = dbhelper.getAllFoveriteList();

        initBannerAd();
        // Must run before setAdapter and initAction, which use the views this looks up.
        init();
        setAdapter();
        initAction();
    }

    public void init() {
        gridFavoriteItems = findViewById(R.id.gridFavoriteItems);
        rltOpenSticker = findViewById(R.id.rltOpenSticker);
        rltBottomView = findViewById(R.id.rltBottomView);
        rltActionLayout = findViewById(R.id.rltActionLayout);
        imgOpen = findViewById(R.id.imgOpen);
        imgbtnFavorite = findViewById(R.id.imgbtnFavorite);
        imgbtnBack = findViewById(R.id.imgbtnBack);
        imgbtnPrev = findViewById(R.id.imgbtnPrev);
        imgbtnNext = findViewById(R.id.imgbtnNext);

    }

    public void initAction() {
        gridFavoriteItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rltBottomView.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(mcontext, R.anim.bottom_up);
                animation.setDuration(500);
                rltBottomView.setAnimation(animation);
                rltBottomView.animate();
                animation.start();
                // The adapter is built from foveriteList, so the grid position is also the list
                // index.
                strPos = position;
                setOpenImage(foveriteList.get(strPos));
                utils.CountSticker(mcontext);
                setNextPrevEnable();
            }
        });

        // Any touch on the overlay outside the swallowing child views closes it.
        rltBottomView.setOnTouchListener(this);

        rltBottomView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rltBottomView.setVisibility(View.GONE);

            }
        });
        // Swallow clicks so they don't reach the bottom overlay and close it
        rltOpenSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        rltActionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        findViewById(R.id.imgbtnFavorite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dbhelper.deleteFavorite(foveriteList.get(strPos));
                // Removes by value, so if the same path appears twice, the first copy goes, not
                // necessarily the one at strPos.
                foveriteList.remove(foveriteList.get(strPos));
                if (foveriteList.size() == 0) {
                    rltBottomView.setVisibility(View.GONE);
                } else {
                    // Keeps the same index, which now shows the next sticker; for example,
                    // removing index 1 of three shows the former index 2.
                    if (strPos < foveriteList.size()) {
                        setOpenImage(foveriteList.get(strPos));
                    } else {
                        // The removed item was last; for example, with three items and strPos 2,
                        // the list drops to two and strPos becomes 1.
                        if (strPos > 0) {
                            strPos -= 1;
                            setOpenImage(foveriteList.get(strPos));
                        } else {
                            strPos = 0;
                            setOpenImage(foveriteList.get(strPos));
                        }
                    }
                }
                // With an empty list, setNextPrevEnable is skipped, since the overlay is hidden
                // anyway.
                if (foveriteList.size() > 0) {
                    setNextPrevEnable();
                }

                utils.SuccessToast(mcontext, getResources().getString(R.string.remove_foverite_image));
                // Rebuilds the grid from the shortened list so the grid positions line up with
                // strPos again.
                setAdapter();
            }
        });

        findViewById(R.id.imgbtnDownload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveBitmapImage(foveriteList.get(strPos));
            }
        });

        findViewById(R.id.imgbtnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag makes the save write a fixed share file and stay silent; SharePath is
                // filled by the save before shareImage reads it.
                isShare = true;
                saveBitmapImage(foveriteList.get(strPos));
                utils.shareImage(mcontext, SharePath);
            }
        });

        imgbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                activityAnimationOverride();
            }
        });

        findViewById(R.id.imgbtnPrev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the first item, the index stays put, but the count and button state still
                // update.
                if (strPos > 0) {
                    strPos -= 1;
                    setOpenImage(foveriteList.get(strPos));
                }
                utils.CountSticker(mcontext);
                setNextPrevEnable();
            }
        });

        findViewById(R.id.imgbtnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (strPos < foveriteList.size() - 1) {
                    strPos += 1;
                    setOpenImage(foveriteList.get(strPos));
                }
                utils.CountSticker(mcontext);
                setNextPrevEnable();
            }
        });
    }


    public void setAdapter() {
        adpStickerCategoryItems adapter = new adpStickerCategoryItems(mcontext, "", foveriteList);
        gridFavoriteItems.setAdapter(adapter);

    }

    /**
     * Glide loads the path into the overlay image, caching the source data on disk.
     */
    public void setOpenImage(String imageurl) {
        Glide.with(mcontext).load(imageurl).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imgOpen);
        setFavoriteMode(imageurl);
    }

    /**
     * Sets the selected favorite icon whatever the path is.
     */
    public void setFavoriteMode(String path) {
        imgbtnFavorite.setImageResource(R.drawable.ic_favorites_sel);
    }

    public void saveBitmapImage(String path) {


        // The asset manager takes paths relative to the assets root, so this prefix is stripped;
        // for example, "///android_asset/stickers/a.png" becomes "stickers/a.png".
        String assetName = path.replace("///android_asset/", "");

        Bitmap bitmap = null;
        try {

            assetManager = getAssets();
            InputStream istr = assetManager.open(assetName);
            bitmap = BitmapFactory.decodeStream(istr);
            // Decoding runs fully before closing, so the bitmap is complete.
            istr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        FileOutputStream fos = null;

        try {
            // The folder is named after the app and sits in the root of external storage; it is
            // created on first use.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name));

            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdirs();
            }
            if (success) {
                String imgName;

                if (isShare) {
                    // Each share overwrites this one file, while downloads get a new
                    // millisecond-stamped name each time.
                    imgName = ".share.jpg";
                } else {
                    imgName = System.currentTimeMillis() + "image.jpg";
                }

                File mypath = new File(Environment.getExternalStorageDirectory() + "/" + getResources().getString(R.string.app_name) + "/" + imgName);
                fos = new FileOutputStream(mypath);
                // Writes a JPEG at quality 100 whatever the asset's own format was.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                SharePath = Uri.fromFile(mypath);
                // Asks the media scanner to index the new file so it shows in gallery apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, SharePath));

                if (!isShare) {
                    utils.SuccessToast(mcontext, getResources().getString(R.string.save_image));
                }
                // Reset on this path, the mkdirs failure and a caught IOException, so the next
                // download is not treated as a share.
                isShare = false;

            } else {
                isShare = false;
                utils.ErrorToast(mcontext, getResources().getString(R.string.not_save_image));
            }
        } catch (IOException e) {
            isShare = false;
            e.printStackTrace();
        }
        // Closed after both try blocks so the stream is released whether or not compress
        // succeeded.
        if (fos != null) {
            try {
                fos.close();
            } catch (IOException e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {

    }

    public void activityAnimationOverride() {
        // The same slide animation is used for both the entering and exiting activity.
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right);

    }

    public void initBannerAd() {
        mAdView = findViewById(R.id.adView);

        // A banner is requested only when online; the listener below is attached either way.
        if (utils.isOnline(this)) {
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        reloadAd();
    }

    public void reloadAd() {

        if (mAdView != null) {
            mAdView.setAdListener(new AdListener() {

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    // Builds a fresh shared request when an ad closes; no load call is made here.
                    adRequest = new AdRequest.Builder().build();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // The banner becomes visible only once an ad has loaded.
                    mAdView.setVisibility(View.VISIBLE);

                }
            });
        }
    }

    /**
     * Prev is blanked and disabled at index 0, and next at the last index; with a single item,
     * both are disabled.
     */
    public void setNextPrevEnable() {

        if (strPos == 0) {
            imgbtnPrev.setEnabled(false);
            imgbtnPrev.setImageResource(R.drawable.ic_blank);
        } else {
            imgbtnPrev.setEnabled(true);
            imgbtnPrev.setImageResource(R.drawable.ic_pre);
        }

        if (foveriteList.size() - 1 == strPos) {
            imgbtnNext.setEnabled(false);
            imgbtnNext.setImageResource(R.drawable.ic_blank);
        } else {
            imgbtnNext.setEnabled(true);
            imgbtnNext.setImageResource(R.drawable.ic_next);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This closes the overlay on the first touch event, not only on a full click.
        if (v == rltBottomView) {
            rltBottomView.setVisibility(View.GONE);
        }

        // Returning false leaves the event unconsumed, so the view's own handling and click
        // listener still run.
        return false;
    }
}
