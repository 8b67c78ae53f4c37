/*
 * Shared SQLiteOpenHelper for hkpl.db: AccountHelper and BookHelper both open that file through
 * it. Whichever opens the file first triggers onCreate, which builds every table through
 * createTable. The schema version is 6; opening a file stored at a lower version runs onUpgrade,
 * whose steps are cumulative and bring the account and book history tables to the current layout.
 */
package com.telsavia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BaseHelper extends SQLiteOpenHelper {
    
    private static final String TAG = "BaseHelper";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and new versions
     * on the next open.
     */
    private static final int DB_VERSION = 6;
    
    public BaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory, DB_VERSION);
    }
    
    /**
     * Builds seven tables. The first five use IF NOT EXISTS but history and purchased do not, so
     * this runs without error only on a database lacking those two tables, such as a new file in
     * onCreate.
     */
    synchronized public void createTable(SQLiteDatabase db) {

        // Account Table
        StringBuilder sBuilderInit = new StringBuilder();
        sBuilderInit.append("CREATE TABLE IF NOT EXISTS " + AccountHelper.TABLE_NAME + " (");
        sBuilderInit.append("ID TEXT NOT NULL");
        sBuilderInit.append(", PASSWORD BLOB NOT NULL");
        sBuilderInit.append(", NICKNAME TEXT NOT NULL");
        sBuilderInit.append(", NEW_ID TEXT NOT NULL");
        sBuilderInit.append(", NEW_PASSWORD BLOB NOT NULL");
        // ID is the primary key, so there is one row per account ID; AccountHelper.createRecord
        // checks for it before inserting.
        sBuilderInit.append(", PRIMARY KEY(ID ASC));");
        db.execSQL(sBuilderInit.toString());

        // BookList Table
        sBuilderInit = new StringBuilder();
        sBuilderInit.append("CREATE TABLE IF NOT EXISTS " + BookHelper.TABLE_NAME + " (");
        sBuilderInit.append("ID integer primary key autoincrement");
        sBuilderInit.append(", BOOKTYPE TEXT NOT NULL");
        sBuilderInit.append(", BOOKOBJ BLOB");
        sBuilderInit.append(", MSGCODE INTEGER");
        sBuilderInit.append(", PREVUSER TEXT");
        sBuilderInit.append(", STATUS TEXT");
        // DATETIME defaults to the UTC insert time; BookHelper.getBooks converts it with
        // datetime(DATETIME, 'localtime') when reading.
        sBuilderInit.append(", DATETIME DEFAULT CURRENT_TIMESTAMP);");
        db.execSQL(sBuilderInit.toString());

        // Book History Table
        sBuilderInit = new StringBuilder();
        sBuilderInit.append("CREATE TABLE IF NOT EXISTS book_hist (");
        sBuilderInit.append("ID integer primary key autoincrement");
        sBuilderInit.append(", TYPE TEXT NOT NULL");
        sBuilderInit.append(", NAME TEXT NOT NULL");
        sBuilderInit.append(", AUTHOR TEXT");
        sBuilderInit.append(", PUBLISHER TEXT");
        sBuilderInit.append(", ISBN TEXT");
        // LINK is NOT NULL here and in the version 6 upgrade, so every history row needs a link.
        sBuilderInit.append(", LINK TEXT NOT NULL");
        sBuilderInit.append(", IMAGE BLOB");
        sBuilderInit.append(", BIB TEXT NOT NULL");
        sBuilderInit.append(", CALLNO TEXT");
        sBuilderInit.append(", DATETIME DEFAULT CURRENT_TIMESTAMP);");
        db.execSQL(sBuilderInit.toString());

        // Notification History Table
        sBuilderInit = new StringBuilder();
        sBuilderInit.append("CREATE TABLE IF NOT EXISTS notification_list (");
        sBuilderInit.append("ID integer primary key autoincrement");
        sBuilderInit.append(", NOTFY_TYPE TEXT NOT NULL");
        sBuilderInit.append(", DATETIME DEFAULT CURRENT_TIMESTAMP);");
        db.execSQL(sBuilderInit.toString());

        // Preference Table
        sBuilderInit = new StringBuilder();
        sBuilderInit.append("CREATE TABLE IF NOT EXISTS preference (");
        sBuilderInit.append("KEY TEXT NOT NULL");
        sBuilderInit.append(", VALUE TEXT NOT NULL");
        sBuilderInit.append(", PRIMARY KEY(KEY ASC));");
        db.execSQL(sBuilderInit.toString());

        // InAppBilling History Table
        sBuilderInit = new StringBuilder();
        // The in-app billing tables: history is keyed by a text _id, and purchased is keyed by a
        // blob _id with a quantity.
        sBuilderInit.append("CREATE TABLE history(_id TEXT PRIMARY KEY, state INTEGER, productId BLOB, developerPayload BLOB, purchaseTime INTEGER);");
        db.execSQL(sBuilderInit.toString());

        // InAppBilling Purchased Table
        sBuilderInit = new StringBuilder();
        sBuilderInit.append("CREATE TABLE purchased(_id BLOB PRIMARY KEY, quantity INTEGER);");
        db.execSQL(sBuilderInit.toString());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade steps are cumulative. From version 3, all three blocks run in order: they add
        // the account columns, clear book_list, drop book_hist, create it without LINK, then drop
        // and recreate it with LINK. From version 5, only the last block runs.
        Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
        Log.d(TAG, "onUpgrade");

        // Add new columns to store NEW_ID and NEW_PASSWORD, clear book list and drop BookHistory table
        if (oldVersion < 4) {
            StringBuilder sBuilder = new StringBuilder();
            // The added columns carry no NOT NULL constraint, so existing accounts hold NULL
            // NEW_ID and NEW_PASSWORD until updateRecord sets both.
            sBuilder.append("ALTER TABLE " + AccountHelper.TABLE_NAME + " ADD COLUMN NEW_ID TEXT ");
            db.execSQL(sBuilder.toString());

            sBuilder = new StringBuilder();
            sBuilder.append("ALTER TABLE " + AccountHelper.TABLE_NAME + " ADD COLUMN NEW_PASSWORD BLOB ");
            db.execSQL(sBuilder.toString());

            sBuilder = new StringBuilder();
            // Cached borrow and reserve rows are deleted, not migrated.
            sBuilder.append("DELETE FROM " + BookHelper.TABLE_NAME);
            db.execSQL(sBuilder.toString());

            sBuilder = new StringBuilder();
            sBuilder.append("DROP TABLE IF EXISTS book_hist");
            db.execSQL(sBuilder.toString());
        }

        // Create BookHistory table without Link column
        if (oldVersion < 5) {
            // Recreates book_hist, dropped above, in the layout used at version 5, without LINK.
            StringBuilder sBuilderInit = new StringBuilder();
            sBuilderInit.append("CREATE TABLE IF NOT EXISTS book_hist (");
            sBuilderInit.append("ID integer primary key autoincrement");
            sBuilderInit.append(", TYPE TEXT NOT NULL");
            sBuilderInit.append(", NAME TEXT NOT NULL");
            sBuilderInit.append(", AUTHOR TEXT");
            sBuilderInit.append(", PUBLISHER TEXT");
            sBuilderInit.append(", ISBN TEXT");
            sBuilderInit.append(", IMAGE BLOB");
            sBuilderInit.append(", BIB TEXT NOT NULL");
            sBuilderInit.append(", CALLNO TEXT");
            sBuilderInit.append(", DATETIME DEFAULT CURRENT_TIMESTAMP);");
            db.execSQL(sBuilderInit.toString());
        }

        // Add Link column to store the link of book details and drop old BookHistory table
        if (oldVersion < 6) {
            StringBuilder sBuilder = new StringBuilder();
            // Any existing history rows are lost; the table is rebuilt with the same columns
            // createTable uses, so upgraded and new databases match.
            sBuilder.append("DROP TABLE IF EXISTS book_hist");
            db.execSQL(sBuilder.toString());

            StringBuilder sBuilderInit = new StringBuilder();
            sBuilderInit.append("CREATE TABLE IF NOT EXISTS book_hist (");
            sBuilderInit.append("ID integer primary key autoincrement");
            sBuilderInit.append(", TYPE TEXT NOT NULL");
            sBuilderInit.append(", NAME TEXT NOT NULL");
            sBuilderInit.append(", AUTHOR TEXT");
            sBuilderInit.append(", PUBLISHER TEXT");
            sBuilderInit.append(", ISBN TEXT");
            sBuilderInit.append(", LINK TEXT NOT NULL");
            sBuilderInit.append(", IMAGE BLOB");
            sBuilderInit.append(", BIB TEXT NOT NULL");
            sBuilderInit.append(", CALLNO TEXT");
            sBuilderInit.append(", DATETIME DEFAULT CURRENT_TIMESTAMP);");
            db.execSQL(sBuilderInit.toString());
        }
    }
}
