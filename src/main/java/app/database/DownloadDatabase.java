/*
 * Keeps a record of downloaded statuses in one SQLite table, whose primary key is the pair (id,
 * type). addDownload saves a StatusItem as a row, getDownloads rebuilds StatusItems for one layout
 * value, and deleteDownload removes one (id, type) row. They share only the helper and its file,
 * and need no call order.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.model.StatusItem;

import java.util.ArrayList;
import java.util.List;

// The statuses the user downloaded, one row a status and type, with the saved file's name. Each
// call opens the database and closes it again, so no connection outlives it.
public class DownloadDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "downloads";

    public DownloadDatabase(Context context) {
        // Schema version 1: if this number is raised, onUpgrade runs on existing installs and
        // discards every saved row.
        super(context, "downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT. Because the key is the pair (id, type), the same id can be stored
        // once for each status type.
        db.execSQL("CREATE TABLE " + TABLE + " (id TEXT, type TEXT, title TEXT, layout TEXT, image TEXT, "
                + "category TEXT, favourite TEXT, file TEXT, PRIMARY KEY (id, type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: the table is dropped and then recreated empty by onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    public void addDownload(StatusItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("type", item.getStatusType());
        values.put("title", item.getTitle());
        values.put("layout", item.getLayout());
        values.put("image", item.getImageUrl());
        values.put("category", item.getCategoryName());
        values.put("favourite", item.getFavourite());
        values.put("file", item.getFileName());
        // CONFLICT_REPLACE deletes any row with the same (id, type) and inserts the new one. That
        // row gets a fresh rowid, so a status downloaded again moves to the top of getDownloads.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        close();
    }

    // The downloads of one layout, newest first
    public List<StatusItem> getDownloads(String layout) {
        List<StatusItem> items = new ArrayList<>();
        // Try-with-resources closes the cursor before the helper is closed below. rowid grows with
        // each insert, which is what gives the descending order.
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "layout = ?", new String[]{layout},
                null, null, "rowid DESC")) {
            while (cursor.moveToNext()) {
                // Only the stored columns are filled in. The image column is passed for two
                // constructor slots, and every field that is not stored gets an empty string.
                StatusItem item = new StatusItem("", text(cursor, "id"), text(cursor, "type"), text(cursor, "title"),
                        text(cursor, "layout"), text(cursor, "image"), text(cursor, "image"), "", "", "",
                        text(cursor, "category"), "", "", text(cursor, "favourite"), "", "");
                // The saved file name is not a constructor argument, so it is set after the item
                // is built.
                item.setFileName(text(cursor, "file"));
                items.add(item);
            }
        }
        close();
        return items;
    }

    public void deleteDownload(String id, String type) {
        getWritableDatabase().delete(TABLE, "id = ? AND type = ?", new String[]{id, type});
        close();
    }

    private static String text(Cursor cursor, String column) {
        // getColumnIndexOrThrow throws IllegalArgumentException for an unknown column instead of
        // returning -1.
        return cursor.getString(cursor.getColumnIndexOrThrow(column));
    }
}
