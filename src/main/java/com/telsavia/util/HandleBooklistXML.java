/*
 * Turns an XML list of items into BookBean objects and a list of barcodes, and also keeps the
 * document's error, reference, group renewal and item count. The constructor stores the user id
 * and nick name, then passes the parser from getParser to parseXMLAndStoreIt, so all results are
 * set when it returns. The parse walks the pull events once. The text of child elements goes into
 * the temp fields, and each closing item tag turns the current temp fields into one BookBean.
 * getParser builds a parser over the inherited XML string only when the inherited URL string is
 * null or empty.
 */
package com.telsavia.util;

import com.telsavia.bean.BookBean;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleBooklistXML extends HandleXML {
	private static final long serialVersionUID = 1L;
	private String error;
    /**
     * Set from the count attribute of the items element, or 0 when that attribute is missing or
     * empty. It is not checked against the number of item elements that follow.
     */
    private int itemCount;
    private String referenceNo;
    private String groupRenewal;
    private String userId;
    private String nickName;
    // We don't use namespaces
    private static final String ns = null;
	
	private XmlPullParserFactory xmlFactoryObject; 
	private String tempItemcount;				// Item Count
    private String tempBarcode;					// Barcode
    private String tempName;
    private String tempBIB;
    private String tempDueDate;
    private String tempOverdueFlag;
    private String tempRenewalTimes;
    private String tempRenewalItem;
    private String tempRenewalReason;
    private String tempUnit;
    private String tempReservedDate;
    private String tempExpiryDate;
    private String tempPickupLibraryId;
    private String tempStatusCode;
    private String tempQueuePlace;    // queue Place
    private String tempCanModify;
    private String tempCanCancel;
    
    /**
     * Created at the first closing item tag, so it stays null when the document has none. Callers
     * of getBookList must allow for null.
     */
    private List<BookBean> bookList=null;
    /**
     * Created at the first closing barcode tag, then gets one entry per barcode in document order,
     * duplicates kept, whether or not the barcode sits inside an item.
     */
    private List<String> barcodeList=null;
	
    // to maintain context
    public volatile boolean parsingComplete = true;
      
    // Constructor
    public HandleBooklistXML(String result, String textType, String userId, String nickName){
        super(result, textType);
        // Both must be set before the parse below, because each BookBean built at a closing item
        // tag copies them.
        this.userId = userId;
        this.nickName = nickName;
        // getParser and parseXMLAndStoreIt can be overridden, so for a subclass these calls run
        // the subclass versions before the subclass's field initializers run. A null parser skips
        // parsing and leaves every result at its default.
        XmlPullParser myParser = getParser();
        if(myParser != null){
        	parseXMLAndStoreIt(myParser);
        }
    }
    
    // overrive parseXMLAndStoreIt
    @Override
    public void parseXMLAndStoreIt(XmlPullParser parser) {
        // The inherited parse gets its own separate parser from getParser; the loop below reads
        // only the parser passed in.
        super.parseXMLAndStoreIt(getParser());
		try {
		    // Holds the text of the current element, and each END_TAG below reads it. Each
		    // START_TAG clears it, so an element with no text of its own gives "".
		    String currText = null;
			// Returns the type of current event: START_TAG, END_TAG, etc..
		    int eventType = parser.getEventType();
		    
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    // Returns the (local) name of the current element or null if EventType is neither START_TAG nor END_TAG
			    String name = parser.getName();
			    // according to the type of current event
				switch (eventType){
			    
				    case XmlPullParser.START_TAG:
				    	currText = "";
				    	if(name.equals("item")){
				    		// Each item starts empty, so it holds only its own fields.
				    		tempBarcode = tempName = tempBIB = tempDueDate = tempOverdueFlag = tempRenewalTimes = tempRenewalItem = tempRenewalReason = tempUnit
				    				= tempReservedDate = tempExpiryDate = tempPickupLibraryId = tempStatusCode = tempQueuePlace = tempCanModify = tempCanCancel = null;
				    	}
				    	if(name.equals("items")){
				    		// A count of " 12 " is trimmed and stored as 12. The empty check comes
				    		// before trimming, so an all-space count trims to "" and parseInt
				    		// throws, as it does for any non-numeric value, and the catch ends the
				    		// parse.
				    		tempItemcount = parser.getAttributeValue(null, "count");
				    		if(tempItemcount!=null && !"".equals(tempItemcount)){
				    			tempItemcount = tempItemcount.trim();
				    			this.itemCount = Integer.parseInt(tempItemcount);
				    		}else{
				    			this.itemCount = 0;
				    		}			    		
				        }
				    	
				        break;
				    // Returns the text content of the current event as String.
				    case XmlPullParser.TEXT:
				    	currText = parser.getText();
				        break;
				    
				    // Names are matched exactly and case-sensitively, and closing tags not listed
				    // are ignored. Each branch stores trimmed text, so "<bib>  123 </bib>" gives
				    // tempBIB "123".
				    case XmlPullParser.END_TAG:
				    	// For error checking
				    	if(name.equals("error")){
				    		this.error = currText.trim();
				    	}else if(name.equals("reference")){
				    		this.referenceNo = currText.trim();
				    	}else if(name.equals("groupRenewal")){
				    		this.groupRenewal = currText.trim();
				    	}else if(name.equals("barcode")){			    		
				    		if(barcodeList == null){
				    			barcodeList = new ArrayList<String>();
				    		}
				    		tempBarcode = currText.trim();
				    		barcodeList.add(tempBarcode);
				    	}else if(name.equals("name")){
				    		tempName = currText.trim();
				    	}else if(name.equals("bib")){
				    		tempBIB = currText.trim();
				    	}else if(name.equals("dueDate")){
				    		tempDueDate = currText.trim();
				    	}else if(name.equals("overdueFlag")){
				    		tempOverdueFlag = currText.trim();
				    	}else if(name.equals("renewalTimes")){
				    		tempRenewalTimes = currText.trim();
				    	}else if(name.equals("renewalItem")){
				    		tempRenewalItem = currText.trim();
				    	}else if(name.equals("renewalReason")){
				    		tempRenewalReason = currText.trim();
				    	}else if(name.equals("units")){
				    		tempUnit = currText.trim();
				    	}else if(name.equals("reservedDate")){
				    		tempReservedDate = currText.trim();
				    	}else if(name.equals("expiryDate")){
				    		tempExpiryDate = currText.trim();
				    	}else if(name.equals("pickupLibraryId")){
				    		tempPickupLibraryId = currText.trim();
				    	}else if(name.equals("statusCode")){
				    		tempStatusCode = currText.trim();
				    	}else if(name.equals("queuePlace")){
				    		tempQueuePlace = currText.trim();
				    	}else if(name.equals("canModify")){
				    		tempCanModify = currText.trim();
				    	}else if(name.equals("canCancel")){
				    		tempCanCancel = currText.trim();
				    	}else if(name.equals("item")){			    		
					    	if(bookList == null){
					    		bookList = new ArrayList<BookBean>();
					    	}			    						        
					    	// The bean receives the user id and nick name first, then the sixteen
					    	// item fields in this order. A child that did not appear in this item
					    	// is passed as null.
					    	bookList.add(new BookBean(this.userId, this.nickName, tempBarcode, tempName, tempBIB, tempDueDate, tempOverdueFlag, tempRenewalTimes, tempRenewalItem
					    						, tempRenewalReason, tempUnit, tempReservedDate, tempExpiryDate, tempPickupLibraryId, tempStatusCode, tempQueuePlace, tempCanModify, tempCanCancel));
				    	}

				    	break;
				}
				// Returns next parsing event type. Returns END_DOCUMENT when the end of the input document has been reached.
				eventType = parser.next();
			}			
			// Reached only when the loop ends at END_DOCUMENT, so a value still true means an
			// exception cut the parse short.
			this.parsingComplete = false; 
		}catch (Exception e) {
			// The exception is only printed; fields already set stay, and the caller gets no
			// error.
			e.printStackTrace();			
		}
	}

    // implement getParser()
    protected XmlPullParser getParser(){
    	XmlPullParser myParser = null;
    	// When the URL string is non-empty, the XML string is not read and null is returned; null
    	// also results when building the parser throws.
    	if(super.getUrlString() == null || "".equals(super.getUrlString())){
	        try {
				StringReader in = new StringReader(getXMLString());	
				xmlFactoryObject = XmlPullParserFactory.newInstance();
				myParser = xmlFactoryObject.newPullParser();								 
				// With namespaces off, getName returns the tag as written, prefix included, and
				// that is what the name checks below compare.
				myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);					
		        myParser.setInput(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
        return myParser;
	}

	//-----------------------  Getter and Setter ----------------------------------------

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public int getItemCount() {
		return itemCount;
	}

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}
	
	public List<BookBean> getBookList() {
        return bookList;
    }

    public void setBookList(List<BookBean> bookList) {
        this.bookList = bookList;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getGroupRenewal() {
        return groupRenewal;
    }

    public void setGroupRenewal(String groupRenewal) {
        this.groupRenewal = groupRenewal;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public List<String> getBarcodeList() {
        return barcodeList;
    }

    public void setBarcodeList(List<String> barcodeList) {
        this.barcodeList = barcodeList;
    }
}
