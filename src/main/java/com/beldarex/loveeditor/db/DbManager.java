/*
 * One shared instance wraps a SQLite helper with a single banner table, and init must run before
 * any read or write, which otherwise find no helper. saveBanners replaces the whole table and
 * getBanners reads it back in insertion order. Every method is synchronized on the instance, so a
 * save never interleaves with a read.
 */
package com.beldarex.loveeditor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.beldarex.loveeditor.db.entity.BannerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: keeps the last banners from the server, so home shows them before the
 * server answers.
 */
public class DbManager {
    private static final DbManager INSTANCE = new DbManager();
    private SQLiteOpenHelper helper;

    public static DbManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // The application context is kept so the helper outlives any one activity; calling init
        // again swaps in a new helper.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "loveeditor.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE banner (title TEXT, img_path TEXT, url TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Replaces the stored banners with these.
     */
    public synchronized void saveBanners(List<BannerInfo> banners) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The delete and the inserts share one transaction: if an insert throws,
            // endTransaction rolls back and the old banners stay; an empty list leaves the table
            // empty, so home then shows nothing stored.
            db.delete("banner", null, null);
            for (BannerInfo info : banners) {
                ContentValues values = new ContentValues();
                values.put("title", info.getK_title());
                values.put("img_path", info.getK_imgPath());
                values.put("url", info.getK_url());
                db.insert("banner", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public synchronized List<BannerInfo> getBanners() {
        List<BannerInfo> list = new ArrayList<>();
        // A null projection returns the columns in CREATE order, so index 0 is title, 1 img_path
        // and 2 url, matching the BannerInfo constructor.
        Cursor cursor = helper.getReadableDatabase().query("banner", null, null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                list.add(new BannerInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return list;
    }
}
