package com.telsavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Stores borrow and reserve records and their message codes in book_list, told apart by BOOKTYPE.
 * It shares the database file and schema with AccountHelper through BaseHelper.
 */
public class BookHelper extends BaseHelper {

    private static final String TAG = "BookHelper Log";
    private static final String DB_FILE = "hkpl.db";
    /**
     * BOOKTYPE values. Record types carry a serialized book object, and message types carry a
     * MSGCODE.
     */
    public static final String BOOK_TYPE_BORROW = "BORROW";
    public static final String BOOK_TYPE_RESERVE = "RESERVE";
    public static final String BOOK_TYPE_BORROW_MSG = "BORROWMSGCODE";
    public static final String BOOK_TYPE_RESERVE_MSG = "RESERVEMSGCODE";
    /**
     * STATUS values. New rows start as N, and markAllRecordStatusOld sets every row to O.
     */
    public static final String RECORD_STATUS_NEW = "N";
    public static final String RECORD_STATUS_OLD = "O";
    public static final String TABLE_NAME = "book_list";

    public BookHelper(Context context) {
        super(context, DB_FILE, null);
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
    public Cursor getBooks() {
        return getBooks(null);
    }

    /*
     * Get Books
     * @param criteria
     * @return cursor
     */
    public synchronized Cursor getBooks(String criteria) {
        SQLiteDatabase db = getWritableDatabase();
        // DISTINCT query. The last column converts the stored UTC time to device local time, and
        // its cursor name is the expression text, not DATETIME, so read it by index.
        Cursor mCursor = db.query(true, TABLE_NAME,
                new String[] { "ID", "BOOKTYPE", "BOOKOBJ", "MSGCODE", "PREVUSER", "STATUS", "datetime(DATETIME, 'localtime')" }, criteria, null, null,
                null, null, null);
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        db.close();
        return mCursor;
    }
    /*
     * Get all borrowed records
     * @return cursor
     * If no records returned, the mCursor object cannot move to first
     */
    public Cursor getBorrowedBooks() {
        return getBorrowedBooks(null);
    }

    /*
     * Get all borrowed records include condition
     * @param criteria
     * @return cursor
     */
    public Cursor getBorrowedBooks(String criteria) {
        return getBooksByBooktype(BOOK_TYPE_BORROW, criteria);
    }

    /*
     * Get all reserved records
     * @return cursor
     * If no records returned, the mCursor object cannot move to first
     */
    public Cursor getReservedBooks() {
        return getReservedBooks(null);
    }

    /*
     * Get all reserved records include condition
     * @param criteria
     * @return cursor
     */
    public Cursor getReservedBooks(String criteria) {
        return getBooksByBooktype(BOOK_TYPE_RESERVE, criteria);
    }

    /*
     * Get all borrow message
     * @return cursor
     * If no records returned, the mCursor object cannot move to first
     */
    public Cursor getBorrowedMessage() {
        return getBorrowedMessage(null);
    }

    /*
     * Get all borrowed message include condition
     * @param criteria
     * @return cursor
     */
    public Cursor getBorrowedMessage(String criteria) {
        return getBooksByBooktype(BOOK_TYPE_BORROW_MSG, criteria);
    }

    /*
     * Get all reserved message
     * @return cursor
     * If no records returned, the mCursor object cannot move to first
     */
    public Cursor getReservedMessage() {
        return getReservedMessage(null);
    }

    /*
     * Get all reserved message include condition
     * @param criteria
     * @return cursor
     */
    public Cursor getReservedMessage(String criteria) {
        return getBooksByBooktype(BOOK_TYPE_RESERVE_MSG, criteria);
    }

    /*
     * Get Books by BookType
     * @param booktype
     * @return cursor
     * If no records returned, the mCursor object cannot move to first
     */
    public Cursor getBooksByBooktype(String booktype) {
        return getBooksByBooktype(booktype, null);
    }

    /*
     * Get Books by BookType include condition
     * @param booktype
     * @param criteria
     * @return cursor
     * If no records returned, the mCursor object cannot move to first
     */
    public synchronized Cursor getBooksByBooktype(String booktype, String criteria) {

        StringBuilder sbWhere = new StringBuilder();
        // booktype is placed inside a quoted literal, so it must be one of the BOOK_TYPE
        // constants.
        sbWhere.append("BOOKTYPE = '" + booktype + "' ");
        // criteria is ANDed on as raw SQL, and null or empty adds nothing. For example,
        // getBorrowedBooks("STATUS='N'") gives "BOOKTYPE = 'BORROW' AND STATUS='N'".
        if (criteria != null && !"".equals(criteria)) {
            sbWhere.append("AND " + criteria);
        }

        return getBooks(sbWhere.toString());
    }

    /*
     * Create a borrow record
     * @param bookObj
     * @param timestamp
     * @param prevUser
     * @return long, rowId
     */
    public long createBorrowRecord(Object bookObj, String timestamp, String prevUser) {
        // Borrow and reserve records store the book object and no message code.
        return createRecord(BOOK_TYPE_BORROW, bookObj, timestamp, null, prevUser);
    }

    /*
     * Create a reserve record
     * @param bookObj
     * @param timestamp
     * @param prevUser
     * @return long, rowId
     */
    public long createReserveRecord(Object bookObj, String timestamp, String prevUser) {
        return createRecord(BOOK_TYPE_RESERVE, bookObj, timestamp, null, prevUser);
    }

    /*
     * Create a borrow message
     * @param timestamp
     * @param msgCode
     * @return long, rowId
     */
    public long createBorrowMessage(String timestamp, Integer msgCode) {
        // Message rows store only the code and the time, with no book object.
        return createRecord(BOOK_TYPE_BORROW_MSG, null, timestamp, msgCode, null);
    }

    /*
     * Create a reserve message
     * @param timestamp
     * @param msgCode
     * @return long, rowId
     */
    public long createReserveMessage(String timestamp, Integer msgCode) {
        return createRecord(BOOK_TYPE_RESERVE_MSG, null, timestamp, msgCode, null);
    }

    /*
     * Create a common record
     * @param bookType
     * @param bookObj
     * @param timestamp
     * @param msgCode
     * @param prevUser
     * @return long, rowId
     */
    synchronized public long createRecord(String bookType, Object bookObj, String timestamp, Integer msgCode, String prevUser) {

        long rowId = -1;
        byte[] buf = null;
        SQLiteDatabase db = getWritableDatabase();
        try {

            // Convert object to byte string
            if (bookObj != null) {
                // bookObj must be Serializable. Otherwise writeObject throws
                // NotSerializableException, an IOException caught below, so nothing is inserted
                // and -1 is returned.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(bookObj);
                buf = baos.toByteArray();
            }

            ContentValues initialValues = new ContentValues();
            initialValues.put("BOOKTYPE", bookType);
            if (buf != null) {
                initialValues.put("BOOKOBJ", buf);
            }
            if (prevUser != null) {
                initialValues.put("PREVUSER", prevUser);
            }
            if (msgCode != null) {
                initialValues.put("MSGCODE", msgCode);
            }
            // A given timestamp is stored as passed and later read back as UTC. When it is null,
            // the column default CURRENT_TIMESTAMP applies.
            if (timestamp != null) {
                initialValues.put("DATETIME", timestamp);
            }
            initialValues.put("STATUS", RECORD_STATUS_NEW);

            // Throws SQLException on an insert failure, because only IOException is caught here.
            rowId = db.insertOrThrow(TABLE_NAME, null, initialValues);

        } catch (IOException e) {
            Log.d(TAG, "Convert object to byte string error");
        }
        db.close();
        return rowId;
    }

    /*
     * Delete borrow record
     * @return rows
     */
    public int deleteBorrowRecord() {
        return deleteRecord(BOOK_TYPE_BORROW);
    }

    /*
     * Delete reserve record
     * @return rows
     */
    public int deleteReserveRecord() {
        return deleteRecord(BOOK_TYPE_RESERVE);
    }

    /*
     * Delete borrow message
     * @return rows
     */
    public int deleteBorrowMessage() {
        return deleteRecord(BOOK_TYPE_BORROW_MSG);
    }

    /*
     * Delete reserve message
     * @return rows
     */
    public int deleteReserveMessage() {
        return deleteRecord(BOOK_TYPE_RESERVE_MSG);
    }

    /*
     * Delete a common record
     * @param bookType
     * @return rows
     */
    synchronized public int deleteRecord(String bookType) {

        // Stays -1 when bookType is null, since nothing is deleted. Otherwise it holds the number
        // of deleted rows.
        int rows = -1;
        SQLiteDatabase db = getWritableDatabase();
        if (bookType != null) {
            // Removes every row of this type, whatever its status.
            rows = db.delete(TABLE_NAME, "BOOKTYPE='" + bookType + "'", null);
        }
        db.close();

        return rows;
    }

    /*
     * Mark all records status old
     * @return rows
     */
    public int markAllRecordStatusOld() {
        return updateRecordStatus(RECORD_STATUS_OLD);
    }

    /*
     * Update all records status
     */
    synchronized private int updateRecordStatus(String status) {

        SQLiteDatabase db = getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("STATUS", status);
        // There is no where clause, so every row of every type is updated.
        int rows = db.update(TABLE_NAME, args, null, null);
        db.close();

        return rows;
    }
}
