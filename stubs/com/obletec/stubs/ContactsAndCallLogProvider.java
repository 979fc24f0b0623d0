// Stand-in for Android's Contacts and CallLog providers, which Robolectric does not have: one ContentProvider
// over SQLite serving the URIs and columns that the phone app uses. It is not in the manifest (a device has
// the real ones); the tests and the phone app's start register it for the authorities "com.android.contacts"
// and "call_log".
package com.obletec.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactsAndCallLogProvider extends ContentProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int DATA = 2;
    private static final int PHONES = 3;
    private static final int PHONE_LOOKUP = 4;
    private static final int CALLS = 5;

    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
        matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        matcher.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        matcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
    }

    /** Each phone number with its contact's id and the name from the contact's name row. */
    private static final String PHONES_VIEW = "(SELECT p._id AS _id, p.raw_contact_id AS contact_id, p.data1 AS data1, p.data2 AS data2, "
            + "n.data1 AS display_name FROM data p LEFT JOIN data n ON n.raw_contact_id = p.raw_contact_id AND n.mimetype = '"
            + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' WHERE p.mimetype = '"
            + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "')";

    private static final Map<String, String> CALLS_COLUMNS = new HashMap<>();

    static {
        for (String column : new String[]{"_id", "number", "name", "date", "duration", "type", "new", "is_read"})
            CALLS_COLUMNS.put(column, column);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts_and_call_log.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, duration INTEGER DEFAULT 0, "
                        + "type INTEGER, new INTEGER DEFAULT 1, is_read INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (matcher.match(uri)) {
            case RAW_CONTACTS:
                return "raw_contacts";
            case DATA:
                return "data";
            case PHONES:
                return PHONES_VIEW;
            case CALLS:
                return "calls";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (matcher.match(uri) == PHONE_LOOKUP)
            return lookup(uri.getLastPathSegment(), projection);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table(uri));
        if (matcher.match(uri) == CALLS) {
            // As the call log provider does since Android 11: its own columns and no LIMIT in a sort order; the
            // limit comes as the URI's "limit" parameter.
            builder.setProjectionMap(CALLS_COLUMNS);
            builder.setStrictGrammar(true);
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder,
                uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY));
    }

    /** PhoneLookup: the contacts whose number matches, compared as the phone app compares them. */
    private Cursor lookup(String number, String[] projection) {
        // A null projection gives only the display name here, while the real PhoneLookup returns
        // all of its columns.
        String[] columns = projection != null ? projection : new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
        MatrixCursor result = new MatrixCursor(columns);
        Cursor phones = helper.getReadableDatabase().query(PHONES_VIEW, null, null, null, null, null, null);
        while (phones.moveToNext()) {
            if (PhoneNumberUtils.compare(number, phones.getString(phones.getColumnIndex("data1")))) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    // Each raw contact stands as its own contact here, so _ID is the raw contact
                    // id; on a device, contacts are aggregates of raw contacts with ids of their
                    // own.
                    String column = columns[i].equals(ContactsContract.PhoneLookup._ID) ? "contact_id" : columns[i];
                    row[i] = phones.getString(phones.getColumnIndex(column));
                }
                result.addRow(row);
            }
        }
        phones.close();
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is announced through notifyChange here, so content observers are not told of the
        // change, unlike with the device providers.
        long id = helper.getWritableDatabase().insert(table(uri), "_id", values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives no MIME type for any URI, while the device providers return one for each URI they
        // serve.
        return null;
    }
}
