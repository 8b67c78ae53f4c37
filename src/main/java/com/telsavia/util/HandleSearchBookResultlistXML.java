/*
 * Reads one book's details and its copies from an XML string into a SearchBookBean, whose holdings
 * are a list of string arrays, one per copy. This class makes no parse call of its own. The
 * HandleBooklistXML constructor calls the overriding getParser and parseXMLAndStoreIt, so parsing
 * runs before this class's field initializers. The override first runs the booklist parse over a
 * fresh parser, then walks its own. Type and label pairs before the closing infos tag fill the
 * bean's descriptive fields, and the tags inside each copy element are gathered into one array.
 */
package com.telsavia.util;

import android.text.Html;

import com.telsavia.bean.SearchBookBean;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleSearchBookResultlistXML extends HandleBooklistXML {
	private static final long serialVersionUID = 1L;
	
	private XmlPullParserFactory xmlFactoryObject; 
    public volatile boolean parsingComplete = true;
    
	private Integer total = null;
	private Integer page = null;
	private SearchBookBean searchBookBean;
	
	/**
	 * Each entry holds seven strings: libraryNo, callNumber, unit, mediaNumber, statsCode,
	 * collection, canReserve. A child missing from a copy leaves null in its slot.
	 */
	private ArrayList<String[]> libraryHoldings;
	
	/**
	 * Becomes true at the closing infos tag, and after that, label and link tags no longer change
	 * the bean.
	 */
	private boolean isInfoEnd = false;
	/**
	 * Holds the text of the last type tag until a label uses it and clears it.
	 */
	private String currType;
	/**
	 * Holds the previous label's text, so the label after "No. of Reservation" can be recognised.
	 */
	private String currLabel;
	private int libraryCount;

	private String tempLibraryNo;
	private String tempCallNumber;
    private String tempUnit;
    private String tempMediaNumber;
    private String tempStatsCode;
    private String tempCollection;
    private String tempCanReserve;
	
    // Constructor
    public HandleSearchBookResultlistXML(String result, String textType){
    	// This class's field initializers run only after this call returns. Fields given an
    	// initializer, such as isInfoEnd and parsingComplete, are therefore set back to those
    	// values, while searchBookBean, libraryHoldings and libraryCount keep what the parse
    	// stored.
    	super(result, textType, null, null);
    }
    
    // overrive parseXMLAndStoreIt
    @Override
    public void parseXMLAndStoreIt(XmlPullParser parser) {
    	super.parseXMLAndStoreIt(getParser());
    	String currText = null;
    	// True from an opening copy tag until its closing tag, so a canReserve inside a copy goes
    	// into the copy's array instead of the bean.
    	boolean inCopy = false;
    	searchBookBean = new SearchBookBean();
    	// Both are built fresh on each call, so a second parse replaces the earlier bean and
    	// holdings instead of adding to them.
    	libraryHoldings = new ArrayList<String[]>();
    	
    	try {
			// Returns the type of current event: START_TAG, END_TAG, etc..
		    int eventType = parser.getEventType();
		    
		    // Iterate through XML tags
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    // Returns the (local) name of the current element or null if EventType is neither START_TAG nor END_TAG
			    String name = parser.getName();
				switch (eventType){			    
				    case XmlPullParser.START_TAG:
				    	currText = "";
				    	inCopy = inCopy || name.equals("copy");
				    	if(name.equals("copy")){
				    		// Each copy starts empty, so it holds only its own fields.
				    		tempLibraryNo = tempCallNumber = tempUnit = tempMediaNumber = tempStatsCode = tempCollection = tempCanReserve = null;
				    	}
				    	break;				    
				    // Returns the text content of the current event as String.
				    case XmlPullParser.TEXT:
				    	currText = parser.getText();
				        break;				    
				    case XmlPullParser.END_TAG:
				    	// For error checking
				    	if(name.equals("error")){
				    		this.setError(currText.trim());
				    	}else if(name.equals("infos")){ // end of book information
				    		isInfoEnd = true;
				    	}else if(name.equals("title")){
				    		// Html.fromHtml turns markup and entities into plain text; for
				    		// example, "A &amp; B" becomes "A & B".
				    		searchBookBean.setName(Html.fromHtml(currText.trim()).toString());
				    	}else if(name.equals("imageLink")){
				    		searchBookBean.setImageLink(currText.trim());
				    	}else if(name.equals("type")){
				    		currType = currText.trim();
				    	}else if(name.equals("label")){   
				    		// Example: "<type>Author</type><label>X</label>" sets the author to
				    		// "X" and clears currType, so a label with no type before it is
				    		// skipped here.
				    		if(!isInfoEnd && currType !=null){
				    			if(currType.equals("BibID")){
				    				// Leading zeros are removed, so "000123" becomes "123" and
				    				// "000" becomes an empty string.
				    				if(currText.trim()!=null) // BIB
				    					searchBookBean.setBib(currText.trim().replaceFirst("^0*", ""));
				    			}else if(currType.equals("CallNo")){
				    				searchBookBean.setCallNumber(currText.trim());
				    			}else if(currType.equals("Author")){
				    				searchBookBean.setAuthor(currText.trim());
				    			}else if(currType.equals("PhysicalDescription")){
				    				searchBookBean.setDetails(currText.trim());
				    			}else if(currType.equals("PlaceOfPublication")){
				    				searchBookBean.setPlaceOfPublication(currText.trim());
				    			}else if(currType.equals("Publisher")){
				    				searchBookBean.setPublisher(currText.trim());
				    			}else if(currType.equals("PublicationYear")){
				    				searchBookBean.setPublishYear(currText.trim());
				    			}else if(currType.equals("SeriesTitle")){
				    				searchBookBean.setCategory(currText.trim());
				    			}else if(currType.equals("StandardNo")){
				    				searchBookBean.setISBN(currText.trim());
				    			}
				    		
				    			// Example: a label "No. of Reservation", then a type, then a label
				    			// "4" stores "4" as the reservation count. This works only when a
				    			// type comes before the second label, because the check sits
				    			// inside the currType test.
				    			if(currLabel!=null && currLabel.equals("No. of Reservation")){
				    				searchBookBean.setNumberOfReservation(currText.trim());
				    			}
				    		
				    			currType = null;
				    		}		
				    		// Runs for every label, even after infos ends.
				    		currLabel = currText.trim();
				    	}else if(name.equals("link")){
				    		// An Author link counts only while currType is still set, that is,
				    		// when the link closes after the type and before the label that clears
				    		// it.
				    		if(!isInfoEnd && currType != null && currType.equals("Author")){
				    			searchBookBean.setAuthorLink(currText.trim());
				    		}
				    	}else if(name.equals("canReserve") && !inCopy){
				    		searchBookBean.setCanReserve(currText.trim().equals("Y"));
				    	}else if(name.equals("copies-size")){
				    		searchBookBean.setCopiesCount(currText.trim());
				    	}else if(name.equals("libraryNo")){
				    		tempLibraryNo = currText.trim();
				    	}else if(name.equals("callNumber")){
				    		tempCallNumber = currText.trim();
				    	}else if(name.equals("unit")){
				    		tempUnit = currText.trim();
				    	}else if(name.equals("mediaNumber")){
				    		tempMediaNumber = currText.trim();
				    	}else if(name.equals("statsCode")){
				    		tempStatsCode = currText.trim();
				    	}else if(name.equals("collection")){
				    		tempCollection = currText.trim();
				    	}else if(name.equals("canReserve")){
				    		tempCanReserve = currText.trim();
				    	}else if(name.equals("count")){
				    		String tempResult = currText.trim();
				    		if(tempResult!=null){
				    			try{
				    				// A non-numeric count is ignored, and libraryCount keeps its
				    				// earlier value, 0 if none was set.
				    				this.libraryCount = Integer.parseInt(tempResult);
				    			}catch(NumberFormatException e){
				    			}
				    		}
				    	}else if(name.equals("copy")){
				    		String [] tempLibraryLocation = {tempLibraryNo, tempCallNumber, tempUnit, 
				    										tempMediaNumber, tempStatsCode, tempCollection, tempCanReserve};				    		
				    		libraryHoldings.add(tempLibraryLocation);
				    		inCopy = false;
				    	}
				    	break;
				}				
				// Returns next parsing event type. Returns END_DOCUMENT when the end of the input document has been reached.
				eventType = parser.next();
			}			
			this.parsingComplete = false;
			// The holdings reach the bean only when the loop ends normally. After an exception the
			// bean keeps its descriptive fields but gets no holdings list.
			searchBookBean.setLibraryHoldings(libraryHoldings);
		}catch (Exception e) {
			e.printStackTrace();			
		}
	}
    
    // implement getParser()
    protected XmlPullParser getParser(){
    	XmlPullParser myParser = null;
    	// Returns null when the URL string is non-empty, or when building the parser throws.
    	if(super.getUrlString() == null || "".equals(super.getUrlString())){
	        try {
				StringReader in = new StringReader(getXMLString());
				xmlFactoryObject = XmlPullParserFactory.newInstance();
				myParser = xmlFactoryObject.newPullParser();								 
				myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);					
		        myParser.setInput(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
        return myParser;
	}

	//-------------------------------- Getter and Setter -----------------------------------------
	public Integer getTotal() {
		return total;
	}

	public void setTotal(Integer total) {
		this.total = total;
	}

	public Integer getPage() {
		return page;
	}

	public void setPage(Integer page) {
		this.page = page;
	}

	public SearchBookBean getSearchBookBean() {
		return searchBookBean;
	}

	public int getLibraryCount() {
		return libraryCount;
	}

	public void setLibraryLCount(int libraryCount) {
		this.libraryCount = libraryCount;
	}
}
