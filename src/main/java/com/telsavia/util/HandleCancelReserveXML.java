package com.telsavia.util;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Reads error, refNo and notes from a reply XML string. Parsing runs from the constructor.
 */
public class HandleCancelReserveXML extends HandleXML {
	private static final long serialVersionUID = 1L;
	private String error;
	private String refNo;
	private String notes;
	
	private XmlPullParserFactory xmlFactoryObject; 	
	// to maintain context
    public volatile boolean parsingComplete = true;
    
    // Constructor
    public HandleCancelReserveXML(String result, String textType){
    	super(result, textType);
    	XmlPullParser myParser = getParser();
    	if(myParser != null){
    		parseXMLAndStoreIt(myParser);
    	}
    }
    
    // overrive parseXMLAndStoreIt
    @Override
    public void parseXMLAndStoreIt(XmlPullParser parser) {
        super.parseXMLAndStoreIt(getParser());
		try {
		    String currText = null;
			// Returns the type of current event: START_TAG, END_TAG, etc..
		    int eventType = parser.getEventType();
		    
			// Tags match by name at any depth. When one repeats, the last value wins.
			while (eventType != XmlPullParser.END_DOCUMENT) {
			    // Returns the (local) name of the current element or null if EventType is neither START_TAG nor END_TAG
			    String name = parser.getName();
			    // according to the type of current event
				switch (eventType){			    
				    case XmlPullParser.START_TAG:
				    	currText = "";
				        break;
				    // Returns the text content of the current event as String.
				    case XmlPullParser.TEXT:
				    	currText = parser.getText();
				        break;
				    
				    case XmlPullParser.END_TAG:
				    	// For error checking
				    	if(name.equals("error")){
				    		this.error = currText.trim();
				    	}else if(name.equals("refNo")){
				    		this.refNo = currText.trim();
				    	}else if(name.equals("notes")){
				    		this.notes = currText.trim();
				    	}				    	

				    	break;
				}
				// Returns next parsing event type. Returns END_DOCUMENT when the end of the input document has been reached.
				eventType = parser.next();
			}			
			// Set only when the loop reaches END_DOCUMENT without an exception.
			this.parsingComplete = false; 
		}catch (Exception e) {
			e.printStackTrace();			
		}
	}
    
    // implement getParser()
    protected XmlPullParser getParser(){
    	XmlPullParser myParser = null;
    	// A parser is made only when the base URL string is null or empty.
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

    //----------------------- Getter and Setter ---------------------------------------	
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getRefNo() {
		return refNo;
	}

	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}
}
