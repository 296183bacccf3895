/*
 * Keeps favourite sticker paths in a single SQLite table at schema version 1. insertFavorite adds
 * a row and deleteFavorite removes every row with a matching path. getAllFoveriteList reads the
 * paths back in autoincrement id order, which is insertion order. Each method gets its database
 * from the helper, so callers do no setup before a call.
 */
package com.sylano.stickers.hollywoodhero.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The favourites store: one row per favourite sticker, keyed by its full path string
 * ("///android_asset/stickers/<category>/<file>").
 */
public class DbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "foverite.db";
    public static final String TABLE_NAME = "foverite";
    public static final String COLUMN_PATH = "path";

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column records insertion order, and path has no unique constraint, so storing the
        // same path twice gives two rows.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMN_PATH + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertFavorite(String path) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PATH, path);
        getWritableDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * Removes the sticker from the favourites.
     */
    public void deleteFavorite(String path) {
        // The path is bound as a selection argument, so quotes in a file name need no escaping,
        // and every duplicate row for it goes at once.
        getWritableDatabase().delete(TABLE_NAME, COLUMN_PATH + " = ?", new String[]{path});
    }

    /**
     * All favourite paths, oldest first.
     */
    public ArrayList<String> getAllFoveriteList() {
        ArrayList<String> list = new ArrayList<>();
        // Only the path column is fetched, hence getString(0), and ordering by id puts the oldest
        // first.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME, new String[]{COLUMN_PATH}, null, null, null, null, "id");
        while (cursor.moveToNext()) {
            list.add(cursor.getString(0));
        }
        // An empty table gives an empty list, never null.
        cursor.close();
        return list;
    }
}
