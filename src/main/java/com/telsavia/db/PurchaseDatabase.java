/*
 * Records in-app purchase orders in the history table and a per-product count in the purchased
 * table. Product ids and developer payloads are stored as bytes from a StringEncrypter keyed by
 * KSPB. updatePurchase is the write path: insertOrder writes the order, the history is rescanned
 * to count that product's purchased and refunded entries, and updatePurchasedItem stores the
 * count. isPurchasedItemsExisted and queryAllPurchasedItems read the purchased table and compare
 * encrypted bytes, not plain ids. One writable handle, opened in the constructor, serves every
 * call until close().
 */
package com.telsavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.Log;

import com.telsavia.StringEncrypter;
import com.telsavia.service.Consts;

import java.util.Arrays;

/**
 * Purchase database for a given user.
 */
public class PurchaseDatabase {
    /** TAG for logging */
    private static final String TAG = "PurchaseDatabase";

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;
    StringEncrypter encrypter;
    /**
     * Each digit after "35" is the last digit of one Build string's length; for example, a MODEL
     * of 7 characters adds 7. The key is stable on one device build but differs across builds, so
     * a system update that changes one of these lengths changes the key, and stored encrypted
     * bytes no longer match new encryptions.
     */
    public static final String KSPB = "35" + Build.BOARD.length()%10+ Build.BRAND.length()%10
            + Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10
            + Build.DISPLAY.length()%10 + Build.HOST.length()%10
            + Build.ID.length()%10 + Build.MANUFACTURER.length()%10
            + Build.MODEL.length()%10 + Build.PRODUCT.length()%10
            + Build.TAGS.length()%10 + Build.TYPE.length()%10
            + Build.USER.length()%10; //13 digits
    

    // Table names
    public static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    public static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";

    /**
     * SQLite's implicit row id, selected so updatePurchasedItem can delete exactly one purchased
     * row.
     */
    public static final String PURCHASED_ROWID = "rowid";
    
    // Purchase History Columns.
    public static final String HISTORY_ORDER_ID_COL = "_id";
    public static final String HISTORY_PRODUCT_ID_COL = "productId";
    public static final String HISTORY_STATE_COL = "state";
    // Column for the purchase time in the history database
    public static final String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    // Column for the developer payload in the history database
    public static final String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";

    // Purchased Items Columns.
    public static final String PURCHASED_PRODUCT_ID_COL = "_id";
    // Column for the quantity in the purchased items database
    public static final String PURCHASED_QUANTITY_COL = "quantity";

    // The columns to acquire from the purchase history database when reading items.
    private static final String HISTORY_COLUMNS[] = {
        HISTORY_ORDER_ID_COL,
        HISTORY_PRODUCT_ID_COL,
        HISTORY_STATE_COL,
        HISTORY_PURCHASE_TIME_COL,
        HISTORY_DEVELOPER_PAYLOAD_COL
    };
    
    // The columns to acquire from the purchased items database when reading items.
    private static final String PURCHASED_COLUMNS[] = {
        PURCHASED_ROWID,
        PURCHASED_PRODUCT_ID_COL,
        PURCHASED_QUANTITY_COL
    };

    /**
     * Index into the {@code HISTORY_COLUMNS} array that specifies the column
     * for the purchase state.
     */
    private static final int HISTORY_PURCHASE_STATE_COLUMN_INDEX = 2;
    

    /**
     * Opens the writable database immediately and keeps the handle in mDb for every later call
     * until close().
     */
    public PurchaseDatabase(Context context) {
    	encrypter = new StringEncrypter(KSPB);
        mDatabaseHelper = new DatabaseHelper(context);
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
        mDatabaseHelper.close();
    }


    /**
     * Inserts the specified purchase order into the database.
     * @param orderId the ID of the order
     * @param productId the ID of the product that was purchased
     * @param purchaseState the state of the purchased product
     * @param purchaseTime the time the product was purchased, in milliseconds
     * @param developerPayload a developer provided string, or null
     */
    private void insertOrder(String orderId, String productId, Consts.PurchaseState purchaseState,
            long purchaseTime, String developerPayload) {
    	// A payload that fails to encrypt is logged and stored as null, while a failure encrypting
    	// productId propagates to the caller. The state is stored as its ordinal and read back
    	// through PurchaseState.valueOf, so the enum order must not change.
    	byte[] enproductId;
    	byte[] enDeveloperPayload = null;
    	if(developerPayload != null){
    		try{
    			enDeveloperPayload = encrypter.encrypt(developerPayload);
    		}
    		catch(Exception ex){
    			Log.d(TAG, "Encryption error: " + ex.toString());
    		}
    	}
    	enproductId = encrypter.encrypt(productId);
        ContentValues values = new ContentValues();
        values.put(HISTORY_ORDER_ID_COL, orderId);
        values.put(HISTORY_PRODUCT_ID_COL, enproductId);
        values.put(HISTORY_STATE_COL, purchaseState.ordinal());
        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
        values.put(HISTORY_DEVELOPER_PAYLOAD_COL, enDeveloperPayload);
        // replace inserts the row or overwrites an existing one on a uniqueness conflict, so a
        // repeated order updates its row instead of adding another when the order id column is
        // unique.
        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
    }

	/**
	 * productId must already be encrypted. A non-zero quantity replaces the row keyed by these
	 * bytes.
	 */
	private void updatePurchasedItem(byte[] productId, int quantity) {
        
        // If the quantity has dropped to 0, delete the first purchased entry when it matches.
        // An empty purchased table falls through to the insert below.
        if (quantity == 0) {
            Cursor cur = null;
            try {
                cur = mDb.query(PURCHASED_ITEMS_TABLE_NAME,
                        PURCHASED_COLUMNS, null, null, null, null, null, null);
                if (cur.moveToNext()) {
	             	byte[] storedItem = cur.getBlob(1);
	             	if (Arrays.equals(storedItem, productId)) {
                     mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_ROWID + "=?",
                             new String[]{ cur.getString(0) });
	             	}
	             	return;
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        ContentValues values = new ContentValues();
        values.put(PURCHASED_PRODUCT_ID_COL, productId);
        values.put(PURCHASED_QUANTITY_COL, quantity);
        mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
    }

    /**
     * Records the order and recounts the product in the purchased items table.
     * Every history entry of the product in the purchased or refunded state counts
     * as one item.
     * @param orderId the ID of the order
     * @param productId the ID of the product that is being purchased
     * @param purchaseState the current state (purchased, canceled, refunded)
     * @param purchaseTime the time of the purchase
     * @param developerPayload a payload that is associated with a given order
     * @return the number of purchased or refunded history entries of the product
     */
    public synchronized int updatePurchase(String orderId, String productId,
            Consts.PurchaseState purchaseState, long purchaseTime, String developerPayload) {
    	
        int quantity = 0;

        insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload);

        // Scans the whole history table and re-encrypts productId for each row, so counting works
        // only when encryption gives the same bytes for the same input and key. Example: one
        // purchased, one canceled and one refunded history row for a product give a quantity of 2.
        Cursor cur = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, null, null, null, null, null, null);
        if (cur == null) {
            // The order is already stored at this point, but the purchased table is left as it
            // was.
            return 0;
        }
        try {

            while (cur.moveToNext()) {
            	byte[] storedItem = cur.getBlob(1);
            	
            	if((productId != null) && Arrays.equals(storedItem, encrypter.encrypt(productId))){
                    int pIndex = cur.getInt(HISTORY_PURCHASE_STATE_COLUMN_INDEX);
                    Consts.PurchaseState state = Consts.PurchaseState.valueOf(pIndex);
	                if (state == Consts.PurchaseState.PURCHASED || state == Consts.PurchaseState.REFUNDED) {
	                    quantity++;
	                }
            	}
            }
            updatePurchasedItem(encrypter.encrypt(productId), quantity);
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return quantity;
    }
    
    /**
     * The caller must close the returned cursor; column 1 holds encrypted product ids.
     */
    public Cursor queryAllPurchasedItems() {
            
        return mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
    }
    
    /**
     * purchasedItem must be encrypted the same way as the stored ids, since raw bytes are
     * compared. With checkRecordExist true, any purchased row at all returns true regardless of
     * product; otherwise each row's blob is compared in turn. Any exception while reading yields
     * false, and the cursor is closed in the finally block.
     */
    public synchronized boolean isPurchasedItemsExisted(byte[] purchasedItem, boolean checkRecordExist) {
    	Cursor cur = mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null,
                null);
    	try {            
            try {
            	if(cur!= null)
            		cur.moveToFirst();
            }catch(Exception ex){
            	try{
            		cur.moveToFirst();
            	}catch(Exception ex2){
        			Log.d("TTTTTTTT",ex2.getMessage());
        			return false;
            	}
        			
            }
            // any purchased record is enough when only existence is checked
            if(checkRecordExist){
            	if (cur.getCount() > 0)
                    return true;
            }
        
            for (int i = 0; i < cur.getCount(); i++) {
            	byte[] compareItem = cur.getBlob(1);
            	if((compareItem != null) && Arrays.equals(purchasedItem, compareItem)){
                    return true;
            	}
                cur.moveToNext();
            }
            //Query no purchased item in the database
            return false;
            
            
        } catch (Exception e) {
        	Log.d("TTTTTTTT",e.getMessage());
            // error in reading purchased items
            return false;
        }finally{
        	if(cur != null){
        		cur.close();
        	}
        }
    }
    
	

    /**
     * This class provides the functionality of the public constructor without exposing to others
     * that this class extends {@code BaseHelper}.
     */
    private class DatabaseHelper extends BaseHelper {
    	
    	private static final String DB_FILE = "hkpl.db";
    	
    	private Context context;

        /**
         * Opens the same hkpl.db file as the other helpers in this package.
         */
        public DatabaseHelper(Context context) {
            super(context, DB_FILE, null);
            this.context = context;
        }

    }

}
