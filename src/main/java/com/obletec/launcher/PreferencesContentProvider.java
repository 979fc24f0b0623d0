/*
 * Exposes the preferences table through one content URI and maps queries and updates straight onto
 * PreferencesDatabase. Only query and update reach the database, and the URI, projection, query
 * selection and sort order are ignored.
 */
package com.obletec.launcher;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class PreferencesContentProvider extends ContentProvider {

    private static final String AUTHORITY = "com.obletec.launcher.provider";
    private static final String CONTENT_PATH = "preferences";
    public static final Uri CONTENT_URI =  Uri.parse("content://" + AUTHORITY + "/" + CONTENT_PATH);

    private PreferencesDatabase db;

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd.com.obletec.launcher.provider.preferences";
    }

    @Override
    public boolean onCreate() {
        db = new PreferencesDatabase(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // selectionArgs must hold exactly one key, which is bound to the name=? filter; every
        // column is returned.
        return db.query(selectionArgs);
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return -1;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String selection, @Nullable String[] selectionArgs) {

        // Here selection carries the key itself, not a SQL clause; the result counts updated rows
        // and is 0 when a new row was inserted instead.
        return db.update(selection, contentValues);
    }
}
