/*
 * Declares the schema and content-provider contract for two SQLite tables, one per nested class,
 * each with its table name, content URI, MIME types, column enum, projection, table DDL, upgrade
 * rule and a prepared bulk insert. Each Columns enum holds the column names and types, and
 * createTable, PROJECTION, getBulkInsertString and bindValuesInBulkInsert all read from it. A bulk
 * insert compiles getBulkInsertString into an SQLiteStatement once, then calls
 * bindValuesInBulkInsert for each row, so the two must list the same columns in the same order.
 * Upgrades rebuild a table only from a version below 1; any other change of version throws.
 */
package com.rensavex.dbcontrol.data.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.util.Log;

import com.rensavex.dbcontrol.data.provider.util.ColumnMetadata;

/**
 * Abstract, with a private constructor, so it is never instantiated and only its nested classes
 * can extend it.
 */
public abstract class SearcherContent {

    /**
     * Root URI of the provider; each table's CONTENT_URI appends "/" and its table name.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + "com.rensavex.dbcontrol.provider.SearcherProvider");

    private SearcherContent() {
    }

    public static final class tblFollowerDetails extends SearcherContent {

        private final static String LOG_TAG = tblFollowerDetails.class
                .getSimpleName();

        public static final String TABLE_NAME = "tblFollowerDetails";

        public static final Uri CONTENT_URI = Uri.parse(SearcherContent.CONTENT_URI + "/"
                + TABLE_NAME);

        /**
         * Built from the lowercased table name, giving
         * vnd.android.cursor.dir/searcher-tblfollowerdetails for the whole table; TYPE_ELEM_TYPE
         * is the single-row form.
         */
        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/searcher-"
                + TABLE_NAME.toLowerCase();

        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/searcher-"
                + TABLE_NAME.toLowerCase();

        /**
         * Declaration order is part of the contract: getIndex returns the ordinal, which equals
         * the column's position in PROJECTION. Inserting or moving a constant shifts every later
         * index, and PROJECTION, createTable and the bulk insert must be kept in step.
         */
        public enum Columns implements ColumnMetadata {

            /**
             * Android's CursorAdapter requires a column named "_id", so this name should stay as
             * it is.
             */
            ID_("_id", "integer"),
            SUBSCRIBE_ID("subscribeId", "text"),
            NAME("Name", "text"),
            X_VALUE("x_value", "text"),
            Y_VALUE("y_value", "text"),
            CATEGORY("category", "text"),
            LASTSEEN("lastseen", "text"),
            REMARK1("remark1", "text"),
            REMARK2("remark2", "text")
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                // For example, CATEGORY is ordinal 5, and PROJECTION[5] is "category".
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }

        }

        /**
         * Lists all nine columns in enum order, so cursor column i matches the constant whose
         * getIndex returns i.
         */
        public static final String[] PROJECTION = new String[] {
            Columns.ID_.getName(),
            Columns.SUBSCRIBE_ID.getName(),
            Columns.NAME.getName(),
            Columns.X_VALUE.getName(),
            Columns.Y_VALUE.getName(),
            Columns.CATEGORY.getName(),
            Columns.LASTSEEN.getName(),
            Columns.REMARK1.getName(),
            Columns.REMARK2.getName(),
            };

        private tblFollowerDetails() {
        }

        public static void createTable(SQLiteDatabase db) {
            // Only _id is an integer, declared PRIMARY KEY AUTOINCREMENT so SQLite assigns it;
            // every other column is text.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + Columns.ID_.getName() + " " + Columns.ID_.getType() +
                " PRIMARY KEY AUTOINCREMENT, " + Columns.SUBSCRIBE_ID.getName() + " " + Columns.SUBSCRIBE_ID.getType() + ", " + Columns.NAME.getName() + " " + Columns.NAME.getType() + ", " + Columns.X_VALUE.getName() + " " + Columns.X_VALUE.getType() + ", " + Columns.Y_VALUE.getName() + " " + Columns.Y_VALUE.getType() + ", " + Columns.CATEGORY.getName() + " " + Columns.CATEGORY.getType() + ", " + Columns.LASTSEEN.getName() + " " + Columns.LASTSEEN.getType() + ", " + Columns.REMARK1.getName() + " " + Columns.REMARK1.getType() + ", " + Columns.REMARK2.getName() + " " + Columns.REMARK2.getType() +
                ");");

            // Creates an index named tblFollowerDetails_subscribeId on the subscribeId column,
            // which speeds up queries that filter on that column.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_subscribeId on " + TABLE_NAME
                + "(" + Columns.SUBSCRIBE_ID.getName() + ");");
        }

        /**
         * From a version below 1 the table is dropped and rebuilt, so its rows are lost. Equal
         * versions do nothing. Any other pair throws. For example, 0→1 rebuilds the table, and 1→2
         * throws, so raising the database version needs a new branch here.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion
                    + ", data will be lost!");

                // IF EXISTS keeps the drop from failing when the table has not been created yet.
                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

                // Returns early, so a rebuild to any newVersion never reaches the mismatch check
                // below.
                return;
            }

            if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version "
                        + newVersion);
            }
        }

        /**
         * Omits _id so SQLite generates it. The eight placeholders stand for the remaining columns
         * in enum order, and bindValuesInBulkInsert binds them in that same order.
         */
        static String getBulkInsertString() {
            return "INSERT INTO " + TABLE_NAME + " ( " + Columns.SUBSCRIBE_ID.getName() + ", " + Columns.NAME.getName() + ", " + Columns.X_VALUE.getName() + ", " + Columns.Y_VALUE.getName() + ", " + Columns.CATEGORY.getName() + ", " + Columns.LASTSEEN.getName() + ", " + Columns.REMARK1.getName() + ", " + Columns.REMARK2.getName() + " )" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Placeholders are 1-based, and index advances once per bind, reaching 9 after the last
         * one. A key that is missing, or holds null, is bound as an empty string, so such rows
         * store "" rather than NULL. getAsString turns non-string values, such as numbers, into
         * their string form.
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;

            String temp = values.getAsString(Columns.SUBSCRIBE_ID.getName());
            // For example, ContentValues holding only subscribeId gives that value at placeholder
            // 1 and "" at placeholders 2 to 8.
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.NAME.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.X_VALUE.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.Y_VALUE.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.CATEGORY.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.LASTSEEN.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.REMARK1.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.REMARK2.getName());
            statement.bindString(index++, temp == null ? "" : temp);

        }

    }

    /**
     * History table, built the same way as tblFollowerDetails but with its own column set: it has
     * no category column and adds time and massage.
     */
    public static final class tblFollowerDetails_History extends SearcherContent {

        private final static String LOG_TAG = tblFollowerDetails_History.class
                .getSimpleName();

        public static final String TABLE_NAME = "tblFollowerDetails_History";

        public static final Uri CONTENT_URI = Uri.parse(SearcherContent.CONTENT_URI + "/"
                + TABLE_NAME);

        public static final String TYPE_DIR_TYPE = "vnd.android.cursor.dir/searcher-"
                + TABLE_NAME.toLowerCase();

        public static final String TYPE_ELEM_TYPE = "vnd.android.cursor.item/searcher-"
                + TABLE_NAME.toLowerCase();

        /**
         * Ten columns; getIndex runs from _id at 0 to remark2 at 9. Here lastseen is at 5, time at
         * 6 and massage at 7, which differs from the other table.
         */
        public enum Columns implements ColumnMetadata {

            ID_("_id", "integer"),
            SUBSCRIBE_ID("subscribeId", "text"),
            NAME("Name", "text"),
            X_VALUE("x_value", "text"),
            Y_VALUE("y_value", "text"),
            LASTSEEN("lastseen", "text"),
            TIME("time", "text"),
            MASSAGE("massage", "text"),
            REMARK1("remark1", "text"),
            REMARK2("remark2", "text")
            ;

            private final String mName;
            private final String mType;

            private Columns(String name, String type) {
                mName = name;
                mType = type;
            }

            @Override
            public int getIndex() {
                return ordinal();
            }

            @Override
            public String getName() {
                return mName;
            }

            @Override
            public String getType() {
                return mType;
            }

        }

        /**
         * Ten names in enum order, matching getIndex positions.
         */
        public static final String[] PROJECTION = new String[] {
            Columns.ID_.getName(),
            Columns.SUBSCRIBE_ID.getName(),
            Columns.NAME.getName(),
            Columns.X_VALUE.getName(),
            Columns.Y_VALUE.getName(),
            Columns.LASTSEEN.getName(),
            Columns.TIME.getName(),
            Columns.MASSAGE.getName(),
            Columns.REMARK1.getName(),
            Columns.REMARK2.getName(),
            };

        private tblFollowerDetails_History() {
        }

        public static void createTable(SQLiteDatabase db) {
            // Same layout rule as the other table: an integer autoincrement _id followed by nine
            // text columns.
            db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                + Columns.ID_.getName() + " " + Columns.ID_.getType() +
                " PRIMARY KEY AUTOINCREMENT, " + Columns.SUBSCRIBE_ID.getName() + " " + Columns.SUBSCRIBE_ID.getType() + ", " + Columns.NAME.getName() + " " + Columns.NAME.getType() + ", " + Columns.X_VALUE.getName() + " " + Columns.X_VALUE.getType() + ", " + Columns.Y_VALUE.getName() + " " + Columns.Y_VALUE.getType() + ", " + Columns.LASTSEEN.getName() + " " + Columns.LASTSEEN.getType() + ", " + Columns.TIME.getName() + " " + Columns.TIME.getType() + ", " + Columns.MASSAGE.getName() + " " + Columns.MASSAGE.getType() + ", " + Columns.REMARK1.getName() + " " + Columns.REMARK1.getType() + ", " + Columns.REMARK2.getName() + " " + Columns.REMARK2.getType() +
                ");");

            // Creates an index named tblFollowerDetails_History_subscribeId, so its name does not
            // clash with the other table's index.
            db.execSQL("CREATE INDEX " + TABLE_NAME + "_subscribeId on " + TABLE_NAME
                + "(" + Columns.SUBSCRIBE_ID.getName() + ");");
        }

        /**
         * Same rule as the other table: rebuild with data loss below version 1, do nothing on
         * equal versions, throw otherwise.
         */
        public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (oldVersion < 1) {
                Log.i(LOG_TAG, "Upgrading from version " + oldVersion + " to " + newVersion
                    + ", data will be lost!");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME + ";");

                createTable(db);

                return;
            }

            if (oldVersion != newVersion) {
                throw new IllegalStateException("Error upgrading the database to version "
                        + newVersion);
            }
        }

        static String getBulkInsertString() {
            // Nine placeholders, one per column after _id, in the order that
            // bindValuesInBulkInsert follows.
            return "INSERT INTO " + TABLE_NAME + " ( " + Columns.SUBSCRIBE_ID.getName() + ", " + Columns.NAME.getName() + ", " + Columns.X_VALUE.getName() + ", " + Columns.Y_VALUE.getName() + ", " + Columns.LASTSEEN.getName() + ", " + Columns.TIME.getName() + ", " + Columns.MASSAGE.getName() + ", " + Columns.REMARK1.getName() + ", " + Columns.REMARK2.getName() + " )" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        }

        /**
         * Binds placeholders 1 to 9 in enum order, with missing or null values stored as "". For
         * example, a row without a time value gets "" at placeholder 6.
         */
        static void bindValuesInBulkInsert(SQLiteStatement statement, ContentValues values) {
            int index = 1;

            String temp = values.getAsString(Columns.SUBSCRIBE_ID.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.NAME.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.X_VALUE.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.Y_VALUE.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.LASTSEEN.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.TIME.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.MASSAGE.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.REMARK1.getName());
            statement.bindString(index++, temp == null ? "" : temp);

            temp = values.getAsString(Columns.REMARK2.getName());
            statement.bindString(index++, temp == null ? "" : temp);

        }

    }

}
