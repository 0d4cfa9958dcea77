/*
 * Exposes two SQLite tables through content URIs. URI_MATCHER turns a URI into one of four codes,
 * table() picks the table from the code, and where() and whereArgs() add an id filter when the URI
 * names one row. DatabaseHelper creates and upgrades the database file. Because onCreate only
 * builds the helper, the database is first opened by a getReadableDatabase or getWritableDatabase
 * call. query registers its cursor on the request URI, and each write that changes something calls
 * notifyChange on that same URI so those cursors are told to reload.
 */
package com.rensavex.dbcontrol.data.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;

import com.rensavex.dbcontrol.data.provider.SearcherContent.tblFollowerDetails;
import com.rensavex.dbcontrol.data.provider.SearcherContent.tblFollowerDetails_History;

/** Serves both SearcherContent tables, as dir and item (/#) URIs, from one SQLite database. */
public class SearcherProvider extends ContentProvider {

    private static final String DATABASE_NAME = "searcher.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old and new numbers the next
     * time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    // Even codes are whole tables, odd codes one row of the table before them.
    private static final int FOLLOWER = 0;
    private static final int FOLLOWER_ID = 1;
    /**
     * table() relies on both follower codes sitting below HISTORY, so any new codes must keep that
     * order.
     */
    private static final int HISTORY = 2;
    private static final int HISTORY_ID = 3;

    /**
     * match() turns NO_MATCH, the result for any URI not added below, into an exception.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = SearcherContent.CONTENT_URI.getAuthority();
        URI_MATCHER.addURI(authority, tblFollowerDetails.TABLE_NAME, FOLLOWER);
        // '#' matches one numeric segment only, so a path such as TABLE/abc does not match and is
        // rejected.
        URI_MATCHER.addURI(authority, tblFollowerDetails.TABLE_NAME + "/#", FOLLOWER_ID);
        URI_MATCHER.addURI(authority, tblFollowerDetails_History.TABLE_NAME, HISTORY);
        URI_MATCHER.addURI(authority, tblFollowerDetails_History.TABLE_NAME + "/#", HISTORY_ID);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            tblFollowerDetails.createTable(db);
            tblFollowerDetails_History.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each table upgrades its own schema, and both get the same version pair.
            tblFollowerDetails.upgradeTable(db, oldVersion, newVersion);
            tblFollowerDetails_History.upgradeTable(db, oldVersion, newVersion);
        }
    }

    private DatabaseHelper dbHelper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; no disk work happens until a query or write asks for a database.
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Every public entry point goes through here, so an unknown URI fails with
     * IllegalArgumentException before any SQL is built.
     */
    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** Inserts go to a whole table only. */
    private static int matchDir(Uri uri) {
        int match = match(uri);
        // Odd codes are row URIs such as TABLE/7, and an insert cannot target a row that does not
        // exist yet, so those are rejected.
        if (match % 2 == 1) {
            throw new IllegalArgumentException("Insert needs a table URI: " + uri);
        }
        return match;
    }

    private static String table(int match) {
        // Codes 0 and 1 map to the follower table and 2 and 3 to the history table; for example
        // HISTORY_ID = 3 is not below 2, so it maps to history.
        return match < HISTORY ? tblFollowerDetails.TABLE_NAME : tblFollowerDetails_History.TABLE_NAME;
    }

    private static String where(int match, String selection) {
        if (match % 2 == 0) {
            return selection;
        }
        // Row URIs filter on the column named by tblFollowerDetails.Columns.ID_. A caller's
        // selection is ANDed inside parentheses so that its own OR clauses cannot widen the match.
        String byId = tblFollowerDetails.Columns.ID_.getName() + " = ?";
        return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, int match, String[] selectionArgs) {
        if (match % 2 == 0) {
            return selectionArgs;
        }
        // The id is bound first to line up with the leading '?' from where(); for example,
        // TABLE/42 with args ["x"] gives ["42", "x"].
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // match() has already thrown for unknown URIs, so the default branch can only be
        // HISTORY_ID.
        switch (match(uri)) {
            case FOLLOWER:
                return tblFollowerDetails.TYPE_DIR_TYPE;
            case FOLLOWER_ID:
                return tblFollowerDetails.TYPE_ELEM_TYPE;
            case HISTORY:
                return tblFollowerDetails_History.TYPE_DIR_TYPE;
            default:
                return tblFollowerDetails_History.TYPE_ELEM_TYPE;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        Cursor cursor = dbHelper.getReadableDatabase().query(table(match), projection, where(match, selection),
                whereArgs(uri, match, selectionArgs), null, null, sortOrder);
        // Lets the cursor observe this URI, which insert, bulkInsert, update and delete notify.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = dbHelper.getWritableDatabase().insert(table(matchDir(uri)), null, values);
        // insert returns -1 when SQLite rejects the row; then no notification is sent and the
        // caller gets null.
        if (id == -1) {
            return null;
        }
        notifyChange(uri);
        // The new row's URI is the table URI plus the id, e.g. /15, which matches the item code
        // for the same table.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int match = matchDir(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction covers the whole array. The rows commit together, and an exception on
        // any row skips setTransactionSuccessful, so endTransaction rolls all of them back.
        db.beginTransaction();
        try {
            // matchDir leaves only FOLLOWER or HISTORY, so anything that is not FOLLOWER is the
            // history table.
            SQLiteStatement statement = db.compileStatement(match == FOLLOWER
                    ? tblFollowerDetails.getBulkInsertString() : tblFollowerDetails_History.getBulkInsertString());
            for (ContentValues value : values) {
                // Clearing keeps a value bound for the previous row from carrying over when this
                // row leaves that column out.
                statement.clearBindings();
                if (match == FOLLOWER) {
                    tblFollowerDetails.bindValuesInBulkInsert(statement, value);
                } else {
                    tblFollowerDetails_History.bindValuesInBulkInsert(statement, value);
                }
                statement.executeInsert();
            }
            statement.close();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        // The count returned is the length of the input array.
        return values.length;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = dbHelper.getWritableDatabase().update(table(match), values, where(match, selection),
                whereArgs(uri, match, selectionArgs));
        // Observers are told only when some row actually changed.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = dbHelper.getWritableDatabase().delete(table(match), where(match, selection),
                whereArgs(uri, match, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
