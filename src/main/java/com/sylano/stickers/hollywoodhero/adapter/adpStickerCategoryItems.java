/*
 * Feeds a sticker grid from a list of path strings. Each item is its path, each id is its
 * position, and getView draws the path with Glide into an ImageView that fills the column width at
 * a fixed height. A recycled cell keeps its layout params, so only a new cell is sized.
 */
package com.sylano.stickers.hollywoodhero.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

/**
 * The grid of both screens: one cell per sticker path, at the same index as in the list.
 */
public class adpStickerCategoryItems extends BaseAdapter {

    Context mcontext;
    ArrayList<String> items;

    public adpStickerCategoryItems(Context context, String categoryName, ArrayList<String> items) {
        this.mcontext = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so the id passed to a click handler equals the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(mcontext);
            // 110 dp in pixels: at a density of 2.0 the cell is 220 px tall.
            int size = (int) (110 * mcontext.getResources().getDisplayMetrics().density);
            imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        // Each bind starts a load, recycled cells included, and Glide replaces any earlier request
        // on that view. SOURCE caches the original data on disk.
        Glide.with(mcontext).load(items.get(position)).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(imageView);
        return imageView;
    }
}
