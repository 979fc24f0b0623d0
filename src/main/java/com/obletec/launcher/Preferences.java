/*
 * Gives typed get and put access to settings stored either in PreferencesContentProvider or, when
 * that provider can't be queried, in a local SharedPreferences file named "main". The constructor
 * picks the backend once by probing the provider, and every getter and setter then branches on
 * whether sharedPreferences is set. Provider values live in the value column of
 * PreferencesDatabase and are read at column index 2.
 */
package com.obletec.launcher;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class Preferences {

    /**
     * Set for both backends, but used for reads and writes only while sharedPreferences stays
     * null.
     */
    private ContentResolver contentResolver = null;
    private SharedPreferences sharedPreferences = null;

    public Preferences(Context context){

        contentResolver = context.getContentResolver();
        // Probes with the key "initialized"; any non-null cursor, even one with no rows, selects
        // the provider, and only a null cursor falls back to the local file.
        Cursor cursor = contentResolver.query(PreferencesContentProvider.CONTENT_URI, null, null, new String[]{"initialized"}, null);
        if(cursor != null){
            cursor.close();
        }
        else{
            sharedPreferences = context.getSharedPreferences("main", Context.MODE_PRIVATE);
        }
    }

    public String getString(String key, String def){
        String result = def;
        if(sharedPreferences != null){
            result = sharedPreferences.getString(key, def);
        }
        else{
            Cursor cursor = contentResolver.query(PreferencesContentProvider.CONTENT_URI, null, null, new String[]{key}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    // Column 2 is value, after id and name, because the provider query returns
                    // every column; with no matching row the default is kept.
                    result = cursor.getString(2);
                }
                cursor.close();
            }
        }
        return result;
    }

    public int getInt(String key, int def){
        int result = def;
        if(sharedPreferences != null){
            result = sharedPreferences.getInt(key, def);
        }
        else{
            Cursor cursor = contentResolver.query(PreferencesContentProvider.CONTENT_URI, null, null, new String[]{key}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    result = cursor.getInt(2);
                }
                cursor.close();
            }
        }
        return result;
    }

    public boolean getBoolean(String key, boolean def){
        boolean result = def;
        if(sharedPreferences != null){
            result = sharedPreferences.getBoolean(key, def);
        }
        else{
            Cursor cursor = contentResolver.query(PreferencesContentProvider.CONTENT_URI, null, null, new String[]{key}, null);
            if(cursor != null){
                if(cursor.moveToFirst()){
                    // true is returned only when the stored value reads back as the integer 1.
                    result = cursor.getInt(2) == 1;
                }
                cursor.close();
            }
        }
        return result;
    }

    public Set<String> getStringSet(String key, Set<String> def){
        Set<String> result = def;
        if(sharedPreferences != null){
            result = sharedPreferences.getStringSet(key, def);
        }
        else{
            Cursor cursor = contentResolver.query(PreferencesContentProvider.CONTENT_URI, null, null, new String[]{key}, null);
            if (cursor != null) {
                if(cursor.moveToFirst()){
                    String value = cursor.getString(2);
                    // An empty stored string means an empty set, since splitting it would give a
                    // set holding one empty string.
                    if(value.length() > 0){
                        // Example: a stored "a<UNCOMPLICATED_SEPARATOR>b" becomes the set {a, b};
                        // element order is not kept.
                        String[] array = value.split("<UNCOMPLICATED_SEPARATOR>");
                        result = new HashSet<String>(Arrays.asList(array));
                    }
                    else{
                        result = new HashSet<String>();
                    }
                }
                cursor.close();
            }
        }
        return result;
    }

    public void putString(String key, String data){
        if(sharedPreferences != null){
            sharedPreferences.edit().putString(key, data).apply();
        }
        else {
            ContentValues values = new ContentValues();
            values.put("value", data);
            // The key travels as the selection string; the database rewrites the row with that
            // name, or inserts one when none matches.
            contentResolver.update(PreferencesContentProvider.CONTENT_URI, values, key, null);
        }
    }

    public void putInt(String key, int data){
        if(sharedPreferences != null){
            sharedPreferences.edit().putInt(key, data).apply();
        }
        else {
            ContentValues values = new ContentValues();
            values.put("value", data);
            contentResolver.update(PreferencesContentProvider.CONTENT_URI, values, key, null);
        }
    }

    public void putBoolean(String key, boolean data){
        if(sharedPreferences != null){
            sharedPreferences.edit().putBoolean(key, data).apply();
        }
        else {
            ContentValues values = new ContentValues();
            values.put("value", data);
            contentResolver.update(PreferencesContentProvider.CONTENT_URI, values, key, null);
        }
    }

    public void putStringSet(String key, Set<String> data){
        if(sharedPreferences != null){
            sharedPreferences.edit().putStringSet(key, data).apply();
        }
        else {
            // Joins elements with the separator and puts none after the last; {a, b} gives a,
            // separator, b, and an empty set gives an empty string, which getStringSet reads back
            // as an empty set. An element that itself contains the separator comes back as several
            // elements.
            Iterator<String> it = data.iterator();
            StringBuilder sb = new StringBuilder();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append("<UNCOMPLICATED_SEPARATOR>");
                }
            }
            ContentValues values = new ContentValues();
            values.put("value", sb.toString());
            contentResolver.update(PreferencesContentProvider.CONTENT_URI, values, key, null);
        }
    }
}
