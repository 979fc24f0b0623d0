/*
 * Stores preferences as name/value rows in a single SQLite table, looked up by name. update acts
 * as an upsert: it rewrites rows that match and inserts a row when none match, so the first write
 * of a key creates its row.
 */
package com.obletec.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PreferencesDatabase extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "Preferences.db";
    private static final String TABLE_NAME = "preferences";
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "id INTEGER PRIMARY KEY," +
                    "name TEXT," +
                    "value TEXT)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    public PreferencesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        sqLiteDatabase.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
        onCreate(sqLiteDatabase);
    }

    /**
     * key is not used; the row's name must already be in values.
     */
    public long insert(String key, ContentValues values){
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert(TABLE_NAME, null, values);
    }

    public int update(String key, ContentValues values){
        SQLiteDatabase db = this.getWritableDatabase();
        String[] args = new String[1];
        args[0] = key;
        int count = db.update(TABLE_NAME, values, "name=?", args);
        // No row carries this name yet, so the name is added to the same values and a new row is
        // inserted, while the returned count stays 0.
        if(count == 0){
            values.put("name", key);
            insert(key, values);
        }
        return count;
    }

    public Cursor query(String[] args){
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns every column (id, name, value), which is why callers read value at index 2.
        return db.query(TABLE_NAME, null, "name=?", args, null, null, null);
    }
}
