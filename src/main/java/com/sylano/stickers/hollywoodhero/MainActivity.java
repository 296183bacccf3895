/*
 * Builds the launcher list from the entries of the stickers asset folder, reduced to unique first
 * segments in the order they are listed. A tap starts StickerCategoryList with the chosen name in
 * the "category" extra and a slide-in transition. The ListView is created in code and set directly
 * as the content view.
 */
package com.sylano.stickers.hollywoodhero;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The launcher: lists the category folders under assets/stickers and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Some asset managers list every file below the folder: the first path segment is the
        // category.
        Set<String> folders = new LinkedHashSet<>();
        try {
            for (String name : getAssets().list("stickers")) {
                // The LinkedHashSet keeps first-seen order and drops repeats, so several entries
                // under one folder still give that folder a single row.
                folders.add(name.split("/")[0]);
            }
        } catch (IOException e) {
            // A failed listing ends the activity with an unchecked exception rather than showing
            // an empty list.
            throw new RuntimeException(e);
        }
        final String[] categories = folders.toArray(new String[0]);

        ListView listCategories = new ListView(this);
        listCategories.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, categories));
        listCategories.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MainActivity.this, StickerCategoryList.class);
                // The array is final so the anonymous listener can read it, and position indexes
                // the same array the adapter shows.
                i.putExtra("category", categories[position]);
                startActivity(i);
                // Called right after startActivity, so slide_left applies to this transition.
                overridePendingTransition(R.anim.slide_left, R.anim.slide_left);
            }
        });
        setContentView(listCategories);
    }
}
