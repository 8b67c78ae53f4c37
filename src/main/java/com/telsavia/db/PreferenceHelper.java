/*
 * Stores string settings as KEY/VALUE rows in the preference table of hkpl.db.
 * createOrUpdateRecord is the write path: it looks up the key and calls updateRecord or
 * createRecord. Reads return cursors over KEY and VALUE already moved to their first row, and the
 * caller closes them.
 */
package com.telsavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PreferenceHelper extends BaseHelper{
	
	 private static final String TAG = "Preference Helper Log";
	
	private static final String DB_FILE = "hkpl.db";
	
	public static final String TABLE_NAME = "preference";
	
	// Key
	public static final String KEY_SEARCH_LIBRARY_CODE = "SEARCHLIBRARYCODE";
	public static final String KEY_RESERVE_LIBRARY_CODE = "RESERVELIBRARYCODE";
	public static final String KEY_RESERVE_ACCOUNT_NAME = "ACCOUNTNAME";
	
    public PreferenceHelper(Context context) {
        super(context, DB_FILE, null);
    }
	
	 /* (non-Javadoc)
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "onCreate");
        createTable(db);
    }
    
    public Cursor getPreferences() {
    	return getPreferences(null);
    }
    
    /**
     * key is pasted into the SQL as a column name and only value is bound, so key must be a column
     * such as KEY or VALUE. Example: ("KEY", KEY_SEARCH_LIBRARY_CODE) selects the row whose KEY is
     * that code.
     */
    public Cursor getPreferences(String key, String value) {
    	return getPreferences(key + "=?", new String[] {String.valueOf(value)}); 
    }
    
    public synchronized Cursor getPreferences(String criteria) {
        return getPreferences(criteria, (String[]) null);
    }
    
    private synchronized Cursor getPreferences(String criteria, String[] criteriaArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        Cursor cursor = db.query(true, TABLE_NAME, new String[] {"KEY", "VALUE"}, criteria, criteriaArgs, null, null, null,null);
        if (cursor != null) {
        	cursor.moveToFirst();
        }
        db.close();
        return cursor;
    }
    
    /**
     * Inserts only when no row has this key; an existing key leaves the table unchanged and
     * returns -1.
     */
    public synchronized long createRecord(String key, String value) {
    	long retVal = -1;
    	Cursor cursor = getPreferences("KEY=?", new String[] {String.valueOf(key)});
    	SQLiteDatabase db = this.getWritableDatabase(); 

    	if (cursor != null && cursor.getCount() == 0) { 
    		ContentValues v = new ContentValues();
            v.put("KEY", key);
            v.put("VALUE", value);
            
	        retVal = db.insertOrThrow(TABLE_NAME, null, v);
    	}
    	if (cursor != null) {
    		cursor.close();
    	}
    	
    	db.close();
        return retVal;
    }
    
    public synchronized int updateRecord(String key, String value) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        
    	ContentValues args = new ContentValues();
        args.put("VALUE", value);
        
        int number = db.update(TABLE_NAME, args, "KEY=?", new String[] {String.valueOf(key)});
        
        db.close();
        return number;
    }
    
	/**
	 * Returns the number of rows updated for an existing key, the new row id for a new key, or -1
	 * when the lookup gives no cursor. This method is not synchronized, so another thread can
	 * write between the lookup and the write.
	 */
	public long createOrUpdateRecord(String key, String value){
		
		long retVal = -1;
		Cursor cursor = getPreferences("KEY=?", new String[] {String.valueOf(key)});
		
		
		if (cursor != null){
			if(cursor.getCount() > 0) {
				retVal = updateRecord(key, value);
			}else{
				retVal = createRecord(key, value);
			}
			cursor.close();
		}
		return retVal;
	}
    
    public Cursor loadPreferenceListFromDB() {
        Cursor cursor = getPreferences();
        
        if(cursor != null)
        	cursor.moveToFirst();
        
        return cursor;
    }
    
    /**
     * Returns the number of rows deleted, 0 when the key is absent.
     */
    public synchronized int deleteRecordFromDB(String key) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	int retVal = db.delete(TABLE_NAME,  "KEY=?", new String[] {String.valueOf(key)});
    	
    	db.close();
    	return retVal;
    }
	
}
