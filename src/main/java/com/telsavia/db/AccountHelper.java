/*
 * Stores user accounts in the user_account table of hkpl.db. Passwords are encrypted with
 * StringEncrypter before being written, and each write ends by telling BackupManager the data
 * changed. Reads return cursors already moved to the first row; createRecord reads first to refuse
 * a second row with the same ID, while update and delete match rows by an escaped ID. Writes are
 * synchronized on the helper, and each method opens and closes the database itself.
 */
package com.telsavia.db;

import android.app.backup.BackupManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telsavia.StringEncrypter;

public class AccountHelper extends BaseHelper {

    private static final String TAG = "Account Helper Log";
    private static final String DB_FILE = "hkpl.db";
    /**
     * Key handed to StringEncrypter; the same key must be used to read back passwords written
     * earlier.
     */
    public static final String KSP = "PLACEHOLDER_KEY";
    private StringEncrypter stringEncrypter = new StringEncrypter(KSP);
    public static final String TABLE_NAME = "user_account";
    private Context context;

    public AccountHelper(Context context) {
        super(context, DB_FILE, null);
        this.context = context; 
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        createTable(db);
    }

    /*
     * Get all content/records
     * @return cursor
     * If no records returned, the mCursor object cannot move to first
     */
    public Cursor getAccounts() {
        return getAccounts(null);
    }

    /*
     * Get Accounts
     * @param criteria
     * @return cursor
     */
    public synchronized Cursor getAccounts(String criteria) {
        // Runs a DISTINCT query over the five account columns with criteria as the raw WHERE
        // clause, so callers escape values as the methods below do with sqlEscapeString; null
        // returns every row, and on an empty result moveToFirst returns false.
        SQLiteDatabase db = getWritableDatabase();
        Cursor mCursor = db.query(true, TABLE_NAME,
                new String[] { "ID", "PASSWORD", "NICKNAME", "NEW_ID", "NEW_PASSWORD"}, criteria, null,
                null, null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        db.close();
        return mCursor;
    }

    /*
     * Create a record
     * @param ID	userId
     * @param PASSWORD	password
     * @return long, rowId
     */
    synchronized public long createRecord(String userId, String password,
            String newUserId, String newPassword, String nickname) {

        long rowId = -1;
        byte[] encPasswd = stringEncrypter.encrypt(password);
        // When no new password is given, the encrypted current password fills NEW_PASSWORD,
        // matching the NEW_ID fallback to userId below.
        byte[] newEncPasswd = stringEncrypter.encrypt((newPassword != null) ? newPassword : password);
        // getAccounts is also synchronized on this helper; the lock is reentrant, so calling it
        // from here does not block.
        Cursor c = getAccounts("ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(userId)));
        SQLiteDatabase db = getWritableDatabase();
        // Inserts only when no row has this ID; otherwise rowId stays -1. NICKNAME is NOT NULL, so
        // a null nickname makes insertOrThrow throw.
        if (c != null && c.getCount() == 0) {
            ContentValues initialValues = new ContentValues();
            initialValues.put("ID", userId);
            initialValues.put("PASSWORD", encPasswd);
            initialValues.put("NEW_ID", (newUserId != null) ? newUserId : userId);
            initialValues.put("NEW_PASSWORD", newEncPasswd);
            initialValues.put("NICKNAME", nickname);
            rowId = db.insertOrThrow(TABLE_NAME, null, initialValues);
        }
        if (c != null) {
            c.close();
        }
        db.close();

        // Backup is requested even when nothing was inserted.
        new BackupManager(context.getApplicationContext()).dataChanged();
        return rowId;
    }

    /*
     * Update a record
     * @param ID	userId
     * @param PASSWORD	password
     * @return rows
     */
    synchronized public int updateRecord(String userId, String oldPassword,
            String newUserId, String newPassword, String nickname) {

        int rows = 0;
        byte[] encPasswd = stringEncrypter.encrypt(oldPassword);
        byte[] newEncPasswd = null;
        if (newPassword != null) {
            newEncPasswd = stringEncrypter.encrypt(newPassword);
        }
        SQLiteDatabase db = getWritableDatabase();
        ContentValues args = new ContentValues();
        // PASSWORD is always rewritten from oldPassword, while the nickname is set only when one
        // is given.
        args.put("PASSWORD", encPasswd);
        if (nickname != null)
            args.put("NICKNAME", nickname);

        // NEW_ID and NEW_PASSWORD change only together: if either new value is null, both keep
        // their stored values.
        if (newUserId != null && newEncPasswd != null) {
            args.put("NEW_ID", newUserId);
            args.put("NEW_PASSWORD", newEncPasswd);
        }
        // Returns the number of rows with this ID, 0 if none; ID is the primary key, so 1 is the
        // most.
        rows = db.update(TABLE_NAME, args, "ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(userId)), null);
        db.close();

        new BackupManager(context.getApplicationContext()).dataChanged();
        return rows;
    }

    /*
     * Load all record from DB
     * @return mCursor
     */
    public Cursor loadAccountListFromDB() {
        Cursor mCursor = getAccounts();
        if (mCursor != null) {
            // getAccounts has already moved to the first row, so this call leaves the position
            // unchanged.
            mCursor.moveToFirst();
        }

        return mCursor;
    }

    /*
     * Delete a record
     * @param ID	userId
     * @return rows
     */
    synchronized public int deleteRecordFromDB(String user_id) {
        SQLiteDatabase db = getWritableDatabase();
        int rows = db
                .delete(TABLE_NAME, "ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(user_id)), null);
        db.close();

        new BackupManager(context.getApplicationContext()).dataChanged();
        return rows;
    }
}
