/*
 * Keeps a capped list of book search records in the book_hist table of hkpl.db, each row tagged
 * with a type such as HISTORY or FAVOURITE and identified in practice by type and link.
 * createRecord skips a type and link already present, then calls houseKeep to cut each type back
 * to its newest NO_OF_HISTORY_RECORD rows. deleteAndCreateRecord removes earlier rows for the same
 * book before re-adding it. Cover images are stored as JPEG blobs through drawableToByte and read
 * back through byteToBitmap. Every method closes the handle it opens before returning, and most
 * are synchronized on the helper.
 */
package com.telsavia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.telsavia.bean.SearchBookBean;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class BookSearchHistoryHelper extends BaseHelper{
	
	 private static final String TAG = "Book Search History Helper Log";
	
	private static final String DB_FILE = "hkpl.db";
	
	public static final String TABLE_NAME = "book_hist";
	
	public static final String TYPE_HISTORY = "HISTORY";
	public static final String TYPE_FAVOURITE = "FAVOURITE";
	
	/**
	 * Shared by all instances and not final: whatever it holds when createRecord runs is the
	 * per-type limit passed to houseKeep.
	 */
	public  static int NO_OF_HISTORY_RECORD = 10;
	
	  /**
	   * getRecords trims the stored NAME with these: it keeps the text before the first "/", then
	   * the text before the first "=" in that.
	   */
	  final String BOOKNAME_SEPARATOR_1 = "/";
	  final String BOOKNAME_SEPARATOR_2 = "=";
	
	    public BookSearchHistoryHelper(Context context) {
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

    public ArrayList<SearchBookBean> getRecords() {
    	return getRecords(null);
    }
    
    
    public synchronized  ArrayList<SearchBookBean> getRecords(String criteria) {
    	return getRecords(criteria, null);
    }
    
    /**
     * Runs a distinct query ordered by DATETIME descending, so the newest record comes first. TYPE
     * and DATETIME are selected but not copied into the bean. Name example: NAME "Tales = Stories
     * / Lee" splits on "/" to "Tales = Stories ", then on "=" to "Tales ", and the bean gets
     * "Tales " with its trailing space. A row with a null NAME makes split throw a
     * NullPointerException.
     */
    private synchronized  ArrayList<SearchBookBean> getRecords(String criteria, String[] criteriaArgs) {
        ArrayList<SearchBookBean> bookBeans = new ArrayList<SearchBookBean>();
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(true,TABLE_NAME, new String[] {"TYPE", "NAME", "AUTHOR", "PUBLISHER", "ISBN", "LINK", "DATETIME", "BIB", "CALLNO"},criteria,  criteriaArgs, null, null, "DATETIME desc", null);
        
        if (cursor != null) {
            cursor.moveToFirst();
            int size = cursor.getCount();
            if(size > 0){
	            while (!cursor.isAfterLast()) {
	            								SearchBookBean bookBean = new SearchBookBean();
	            								String tempSplit1[] = cursor.getString(1).split(BOOKNAME_SEPARATOR_1);
	            							    String tempSplit2[] = tempSplit1[0].split(BOOKNAME_SEPARATOR_2);
	            							    				bookBean.setName(tempSplit2[0]);
	            								bookBean.setAuthor(cursor.getString(2));
	            								bookBean.setPublisher(cursor.getString(3));
	            								bookBean.setISBN(cursor.getString(4));
	            								bookBean.setSearchRefLink(cursor.getString(5));
	            								bookBean.setBib(cursor.getString(7));
	            								bookBean.setCallNumber(cursor.getString(8));
	            								
	            								bookBeans.add(bookBean);
	            							
	                    						cursor.moveToNext();
	                    				 		}
            }	
            cursor.close();
        }
        db.close();
        return bookBeans;
    }
	    
    
    /**
     * Returns the IMAGE of the first row matching both link and type. With no match, moveToFirst
     * leaves the cursor on no row and getBlob throws, which the empty catch turns into a null
     * result; bytes that cannot be decoded also give null.
     */
    public synchronized Bitmap getRecordImage(String type, String link) {
    	
    	Bitmap bitmap = null;
    	String criteria = "LINK = ? and TYPE = ?";
    	String[] criteriaArgs = new String[] {String.valueOf(link), String.valueOf(type)};
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(true,TABLE_NAME, new String[] {"IMAGE"}, criteria,  criteriaArgs, null, null, null, null);
        
        if (cursor != null) {
            cursor.moveToFirst();
            
            try{
	            byte[] byteImage = cursor.getBlob(0);
	            	if (byteImage != null)
	            		bitmap = byteToBitmap(byteImage);
            }catch(Exception e){
            	
            }
            cursor.close();
        }
        db.close();
        return bitmap;
    }
    
    /**
     * Lists each distinct TYPE present, in no guaranteed order; houseKeep uses it to trim each
     * type separately.
     */
    public synchronized ArrayList<String> getTypes() {
    	
    	ArrayList<String> types = new ArrayList<String>();
    	  
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query(true,TABLE_NAME, new String[] {"TYPE"},null,  null, null, null, null, null);
        
        if (cursor != null) {
            cursor.moveToFirst();
            int size = cursor.getCount();
            
            if(size > 0){
    			while (!cursor.isAfterLast()) {
    				types.add(cursor.getString(0));
    				cursor.moveToNext();
    			}
    		}
            cursor.close();
        }
        
        db.close();
    	
        return types;
    }
    
    public synchronized long createRecord(String type, String name, String author, String publisher, 
    		String isbn, String link, 
    		Drawable drawable, String datetime, String bib, String callNo) {
    	long retVal = -1;
    	byte[] imageInByte = null;
    	
    	// getRecords opens and closes its own handle, so this duplicate lookup finishes before the
    	// handle below is taken. A type and link already present mean no insert, and -1 is
    	// returned.
    	ArrayList<SearchBookBean> bookBeans = getRecords("TYPE=? and LINK=?", new String[] {String.valueOf(type), String.valueOf(link)});
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	if (bookBeans != null &&  bookBeans.size() == 0) {
    		
    		if (drawable != null) {
    			imageInByte = drawableToByte(drawable);
            }
    		
    		// Because of this fallback, BIB is never written as null here: the link is used when
    		// it is non-empty, otherwise the placeholder.
    		if (bib == null){
    			if(link != null && !"".equals(link)){
    				bib = link;
    			}else{
    				// no link available, store a placeholder bib
    				bib = "pass";
    			}
    		}
    		
    		
    		ContentValues v = new ContentValues();
            v.put("TYPE", type);
            v.put("NAME", name);
            v.put("AUTHOR", author);
            v.put("PUBLISHER", publisher);
            v.put("ISBN", isbn);
            v.put("LINK", link);
            v.put("IMAGE", imageInByte);
        	v.put("BIB", bib);
        	v.put("CALLNO", callNo);
        	retVal = db.insertOrThrow(TABLE_NAME, null, v);
    	} 
        
    	db.close();
        // Trimming runs on every call, including when the duplicate check skipped the insert.
        houseKeep(NO_OF_HISTORY_RECORD);
        return retVal;
    }
    
    /**
     * Matches rows by LINK alone, so rows of every type with that link are overwritten, TYPE
     * included; a null drawable writes a null IMAGE. Returns the number of rows changed.
     */
    public synchronized int updateRecord(String type, String name, String author, String publisher, String isbn, String link, 
    		Drawable drawable, String datetime, String bib, String callNo) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
        
    	ContentValues args = new ContentValues();
        args.put("TYPE", type);
        args.put("NAME", name);
        args.put("AUTHOR", author);
        args.put("PUBLISHER", publisher);
        args.put("ISBN", isbn);
        args.put("IMAGE", drawableToByte(drawable));
        args.put("BIB", bib);
    	args.put("CALLNO", callNo);
        int number = db.update(TABLE_NAME, args, "LINK=?", new String[] {String.valueOf(link)});
        db.close();
        
        return number;
    }
    
    public synchronized int updateImage(String link, Drawable drawable) {
    	
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues args = new ContentValues();
        args.put("IMAGE", drawableToByte(drawable));
        
        int number = db.update(TABLE_NAME, args, "LINK=?", new String[] {String.valueOf(link)});
        db.close();
        
        return number;
    }
    
    /**
     * Sets IMAGE to null on every row but keeps the records; returns the number of rows touched.
     */
    public synchronized int deleteAllImage() {
    	
        SQLiteDatabase db = this.getWritableDatabase();
        
        ContentValues args = new ContentValues();
        args.putNull("IMAGE");
        
        
        int number = db.update(TABLE_NAME, args,null, null);
        db.close();
        
        return number;
    }
    
    /**
     * Pulls the value of the id parameter out of the link so earlier rows for the same book are
     * found even when other parameters differ. Example: "p?id=42&lang=en" gives "42". Each found
     * row is deleted by its stored link, then createRecord inserts the new one, so the book is
     * stored afresh instead of being skipped as a duplicate.
     */
    public long deleteAndCreateRecord(String type, String name, String author, String publisher, String isbn, String link, 
    		Drawable drawable, String datetime, String bib, String callNo){
    	
    	String newlink = null;
    	
    	if (link != null && link.indexOf("id=") >= 0)
    		newlink = link.substring(link.indexOf("id=")+3);
    	
    		if(newlink != null && newlink.indexOf("&")>0){
    			newlink = newlink.substring(0, newlink.indexOf("&"));
    		}
    	
    	ArrayList<SearchBookBean> bookBeans = null;
    	if(newlink != null){
    	    // The id must be the whole id parameter: at the link's end or before the next parameter.
    	    bookBeans = getRecords("TYPE=? and (LINK like ? or LINK like ?)", new String[] {String.valueOf(type), "%id=" + newlink, "%id=" + newlink + "&%"});
    	}else{
    		// Without an id parameter, the whole link must match exactly; a null link is passed as
    		// the text "null".
    		newlink  = link;
    		bookBeans = getRecords("TYPE=? and link = ?", new String[] {String.valueOf(type), String.valueOf(newlink)});
    	}
    	
    	
    	if(bookBeans != null && bookBeans.size() > 0){
    		for (SearchBookBean bookBean : bookBeans)
    			deleteRecordFromDB(type, bookBean.getSearchRefLink());
    	}
    	
    	return createRecord(type, name, author, publisher, isbn, link, drawable, null,bib,callNo);
    	
    }
    
    public int deleteRecordFromDB(String type) {
    	return deleteRecordFromDB(type, null);
    }
    
    /**
     * A null link deletes every row of the type; otherwise only rows with both that type and that
     * link are deleted. Returns the number of rows deleted.
     */
    public synchronized int deleteRecordFromDB(String type, String link) {
    	
    	SQLiteDatabase db = this.getWritableDatabase();
    	
    	String deleteString = "type=? ";
    	String[] deleteArgs = new String[] {String.valueOf(type)};
    	if(link != null) {
    		deleteString += "and link = ?";
    		deleteArgs = new String[] {String.valueOf(type), link};
    	}

    	int retVal = db.delete(TABLE_NAME,  deleteString, deleteArgs);
    	
    	db.close();
    	return retVal;
    }
    
	/**
	 * For each type, deletes rows whose link is not among the links of that type's newest
	 * keepRecordNo rows by datetime. Example: 12 HISTORY rows with distinct links and a limit of
	 * 10 lose their two oldest. A row sharing a link with a kept row survives. A limit of 0
	 * empties every type, and a negative limit deletes nothing because SQLite treats it as no
	 * limit.
	 */
	public synchronized void houseKeep(int keepRecordNo) {
		
    	ArrayList<String> types = getTypes();
    	SQLiteDatabase db = this.getWritableDatabase();

    	if(types != null && types.size() >0){
			for(int i = 0; i < types.size(); i++) {
				String type = String.valueOf(types.get(i));
				db.execSQL("delete from " + TABLE_NAME + 
    					   " where type = ? and link not in (select link from " + TABLE_NAME + " where type = ?" +
    					   " order by datetime desc limit " + keepRecordNo +")", new Object[] {type, type});
    		}
    	}
    	db.close();
    }
	
	/**
	 * Only a BitmapDrawable works; any other Drawable makes the cast throw ClassCastException. The
	 * bitmap is written as JPEG at quality 100, so any transparency is lost; null input gives
	 * null.
	 */
	public byte[] drawableToByte(Drawable drawable) {
		
		byte[] byteImage = null;
		
		if (drawable != null) {
			BitmapDrawable bitDw = ((BitmapDrawable)drawable);
			Bitmap bitmap = bitDw.getBitmap();
	  
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byteImage = stream.toByteArray();
		}
		
	   return byteImage;
	  }
	  
	public Bitmap byteToBitmap(byte[] byteImage) {
		
	    // decodeByteArray returns null for bytes it cannot decode; a null array throws, which
	    // getRecordImage avoids by checking first.
	    return BitmapFactory.decodeByteArray(byteImage, 0, byteImage.length);
	}
}
