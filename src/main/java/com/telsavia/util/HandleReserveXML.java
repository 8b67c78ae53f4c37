/*
 * Extends HandleCancelReserveXML to also read group reserve, item bib id, selected pickup library,
 * selected expiry date and a success flag from the XML string. The superclass constructor already
 * calls this class's getParser and parseXMLAndStoreIt, and this constructor then parses again over
 * a fresh parser. The override first runs the superclass parse, which fills error, refNo and
 * notes. It then walks its own parser, stores those three again through the setters, and stores
 * its own fields.
 */
package com.telsavia.util;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleReserveXML extends HandleCancelReserveXML {

	private static final long serialVersionUID = 1L;
	private XmlPullParserFactory xmlFactoryObject; 
    /**
     * This field hides the superclass field of the same name, and the parse here sets only this
     * one. Its initializer runs after the superclass constructor, so it is true again before this
     * constructor parses.
     */
    public volatile boolean parsingComplete = true;
    
    private String groupReserve;
    private String itemBibId;
    private String selectedPickUpLib;
    private String selectedExpiryDate;
    private boolean isSuccess;
    
    // Constructor
    public HandleReserveXML(String result, String textType){
    	super(result, textType);
    	// This second pass reads the same XML string, so it stores the same values the first pass
    	// stored through the superclass constructor.
    	XmlPullParser myParser = getParser();
    	if(myParser != null){
    		parseXMLAndStoreIt(myParser);
    	}
    }
    
    // overrive parseXMLAndStoreIt
  	@Override
  	public void parseXMLAndStoreIt(XmlPullParser parser) {
          // Runs HandleCancelReserveXML's parse over a separate parser first; the loop below then
          // reads the parser passed in.
          super.parseXMLAndStoreIt(getParser());
  		try {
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
  				        break;
  				    // Returns the text content of the current event as String.
  				    case XmlPullParser.TEXT:
  				    	currText = parser.getText();
  				        break;
  				    
  				    case XmlPullParser.END_TAG:
  				    	// For error checking
  				    	if(name.equals("error")){
  				    		// error, refNo and notes are private in the superclass, so they are
  				    		// set through its setters.
  				    		this.setError(currText.trim());
  				    	}else if(name.equals("refNo")){
  				    		this.setRefNo(currText.trim());
  				    	}else if(name.equals("notes")){
  				    		this.setNotes(currText.trim());
  				    	}else if(name.equals("groupReserve")){
  				    		this.groupReserve = currText.trim();
  				    	}else if(name.equals("itemBibId")){
  				    		this.itemBibId = currText.trim();
  				    	}else if(name.equals("selectedPickUpLib")){
  				    		this.selectedPickUpLib = currText.trim();
  				    	}else if(name.equals("selectedExpiryDate")){
  				    		this.selectedExpiryDate = currText.trim();
  				    	}else if(name.equals("successInd")){
                            // Only an exact "Y" after trimming sets success, so " Y " counts.
                            // Other text such as "y", "Yes" or an empty element gives false.
                            currText = currText.trim();
                            if(currText != null && "Y".equals(currText)){
                                this.isSuccess = true;
                            }else{
                                this.isSuccess = false;
                            }
                        }else if(name.equals("selectedPickUpLib")){
                            this.selectedPickUpLib = currText.trim();
                        }
  				    	
  				    	break;
  				}
  				// Returns next parsing event type. Returns END_DOCUMENT when the end of the input document has been reached.
  				eventType = parser.next();
  			}			
  			// Cleared only when the loop reaches END_DOCUMENT; an exception leaves it true.
  			this.parsingComplete = false; 
  		}catch (Exception e) {
  			e.printStackTrace();			
  		}
  	}
      
      // implement getParser()
      protected XmlPullParser getParser(){
      	XmlPullParser myParser = null;
      	// Returns null without reading the XML string when the URL string is non-empty, or when
      	// building the parser throws.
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

    //----------------------- Getter and Setter -----------------------------------
    public String getGroupReserve() {
        return groupReserve;
    }

    public void setGroupReserve(String groupReserve) {
        this.groupReserve = groupReserve;
    }

    public String getItemBibId() {
        return itemBibId;
    }

    public void setItemBibId(String itemBibId) {
        this.itemBibId = itemBibId;
    }

    public String getSelectedPickUpLib() {
        return selectedPickUpLib;
    }

    public void setSelectedPickUpLib(String selectedPickUpLib) {
        this.selectedPickUpLib = selectedPickUpLib;
    }

    public String getSelectedExpiryDate() {
        return selectedExpiryDate;
    }

    public void setSelectedExpiryDate(String selectedExpiryDate) {
        this.selectedExpiryDate = selectedExpiryDate;
    }

    public boolean isSuccess() {
        return isSuccess;
    }

    public void setSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }
}
