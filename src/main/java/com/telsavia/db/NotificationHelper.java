/*
 * Keeps at most one row per notification type (EXPIRE, OVERDUE, RENEW, RESERVE) in the
 * notification_list table of hkpl.db. The per-type getters and creators only fix the type and
 * forward to getNotificationByNotificationType and createRecord. createRecord clears the type's
 * rows first, so a new notification replaces the old one. Reads return a cursor already moved to
 * its first row, holding the type and a local-time DATETIME.
 */
package com.telsavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NotificationHelper extends BaseHelper{
	
	 private static final String TAG = "NotificationHelper Log";
	
	private static final String DB_FILE = "hkpl.db";
	
	private Context context;
	
	public static final String TABLE_NAME = "notification_list";
	
	public static final String NOTFY_TYPE_EXPIRE 	= "EXPIRE";
	public static final String NOTFY_TYPE_OVERDUE 	= "OVERDUE";
	public static final String NOTFY_TYPE_RENEW 	= "RENEW";
	public static final String NOTFY_TYPE_RESERVE	= "RESERVE";
	
    public NotificationHelper(Context context) {
        super(context, DB_FILE, null);
    }
	
	 /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }
    
    public Cursor getNotifications() {
    	return getNotification(null);
    }
    
    public synchronized Cursor getNotification(String criteria) {
    	return getNotification(criteria, null);
    }
    
    /**
     * The second column is the SQL expression DATETIME(datetime, 'localtime'), so callers read the
     * stored time converted to the device's local time zone at index 1. The cursor is positioned
     * on its first row; with no rows it is after the last, which callers must check, and closing
     * it is the caller's job.
     */
    private synchronized Cursor getNotification(String criteria, String[] criteriaArgs) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	Cursor cursor = db.query(true, TABLE_NAME, new String[] {"NOTFY_TYPE", "DATETIME(datetime, 'localtime')"}, criteria, criteriaArgs, null, null, null, null);
    	
    	if (cursor != null) {
    		cursor.moveToFirst();
    	}
    	
    	db.close();
    	return cursor;
    }
    
    
    // Expire Notification
    
    public Cursor getExpireNotification() {
    	return getNotificationByNotificationType(NOTFY_TYPE_EXPIRE, null);
    }
    
    public Cursor getExpireNotification(String criteria) {
    	return getNotificationByNotificationType(NOTFY_TYPE_EXPIRE, criteria);
    }
    
    // Overdue Notification
    
    public Cursor getOverdueNotification() {
    	return getNotificationByNotificationType(NOTFY_TYPE_OVERDUE, null);
    }
    
    public Cursor getOverdueNotification(String criteria) {
    	return getNotificationByNotificationType(NOTFY_TYPE_OVERDUE, criteria);
    }
    
    // Renew Notification
    
    public Cursor getRenewNotification() {
    	return getNotificationByNotificationType(NOTFY_TYPE_RENEW, null);
    }
    
    public Cursor getRenewNotification(String criteria) {
    	return getNotificationByNotificationType(NOTFY_TYPE_RENEW, criteria);
    }
    
    // Reserve Notification
    
    public Cursor getReserveNotification() {
    	return getNotificationByNotificationType(NOTFY_TYPE_RESERVE, null);
    }
    
    public Cursor getReserveNotification(String criteria) {
    	return getNotificationByNotificationType(NOTFY_TYPE_RESERVE, criteria);
    }
    
    // General Get Notification by Type
    
    public Cursor getNotificationByNotificationType(String notificationType, String criteria) {
    	
    	String whereCause = "NOTFY_TYPE = ? ";
    	if (criteria != null && !"".equals(criteria)) 
    		whereCause += "AND " + criteria;
    	
    	return getNotification(whereCause, new String[] {String.valueOf(notificationType)});
    }
    
    /**
     * Without a timestamp no DATETIME value is put, leaving the column to the table's own default.
     */
    public long createExpireNotification() {
    	return createRecord(NOTFY_TYPE_EXPIRE, null);
    }
    
    public long createExpireNotification(String timestamp) {
    	return createRecord(NOTFY_TYPE_EXPIRE, timestamp);
    }
    
    public long createOverdueNotification() { 
    	return createRecord(NOTFY_TYPE_OVERDUE, null);
    }
    
    public long createOverdueNotification(String timestamp) { 
    	return createRecord(NOTFY_TYPE_OVERDUE, timestamp);
    }
    
    public long createRenewNotification() { 
    	return createRecord(NOTFY_TYPE_RENEW, null);
    }
    
    public long createRenewNotification(String timestamp) { 
    	return createRecord(NOTFY_TYPE_RENEW, timestamp);
    }
    
    public long createReserveNotification() { 
    	return createRecord(NOTFY_TYPE_RESERVE, null);
    }
    
    public long createReserveNotification(String timestamp) { 
    	return createRecord(NOTFY_TYPE_RESERVE, timestamp);
    }
    
    /**
     * Deletes every row of the type before inserting, so each type keeps one row at most. The
     * delete and the insert are separate statements on separate handles. insertOrThrow throws an
     * SQLException if the insert fails, after the old row is already gone.
     */
    public synchronized long createRecord(String notificationType, String timestamp) {
    	
    	ContentValues args = new ContentValues();

    	args.put("NOTFY_TYPE", notificationType);
    	
    	if(timestamp != null)
    		args.put("DATETIME", timestamp);
    	
    	deleteRecord(notificationType);
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	long retval = db.insertOrThrow(TABLE_NAME, null, args);
    	db.close();
    	
    	return retval;
    }
    
    // delete expire notification
    
    public int deleteExpireNotification() {
    	return deleteRecord(NOTFY_TYPE_EXPIRE);
    }
    
    // delete overdue notification
    
    public int deleteOverdueNotification() {
    	return deleteRecord(NOTFY_TYPE_OVERDUE);
    }
    
    // delete renew notification
    
    public int deleteRenewNotification() {
    	return deleteRecord(NOTFY_TYPE_RENEW);
    }
    
    /**
     * A null type deletes nothing and returns -1; otherwise this returns the number of rows
     * deleted.
     */
    public synchronized int deleteRecord(String notificationType) {
    	
    	int retVal = -1;
    	 
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	if (notificationType != null)
    		retVal = db.delete(TABLE_NAME,  "NOTFY_TYPE=?", new String[] {notificationType});
    
    	db.close();
    	return retVal;
    }

}
