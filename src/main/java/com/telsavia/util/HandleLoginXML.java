/*
 * Reads an XML document into plain string fields: the card number from the cardno attribute of the
 * user element, and the trimmed text of the error, password, checkout, overdue, pickup, balance,
 * message and notifications elements. The constructor gets a parser from getParser and, when it is
 * not null, runs parseXMLAndStoreIt, so the fields are filled by the time it returns. The parse
 * does not touch user, origUser or origPassword; they change only through their setters.
 */
package com.telsavia.util;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class HandleLoginXML extends HandleXML {
	private static final long serialVersionUID = 1L;
	private String error;
    private String cardno;
    private String user;
    private String password;
    private String origUser;
    private String origPassword;
    private String checkout;
    private String overdue;
    private String pickup;
    private String balance;
    private String message;
    private String notifications;
    
    private XmlPullParserFactory xmlFactoryObject; 
    
    // to maintain context
    public volatile boolean parsingComplete = true;
    
    // Constructor
    public HandleLoginXML(String result, String textType){
    	super(result, textType);
    	XmlPullParser myParser = getParser();
    	if(myParser != null){
    		parseXMLAndStoreIt(myParser);
    	}
    }
    
    // overrive parseXMLAndStoreIt
    @Override
    public void parseXMLAndStoreIt(XmlPullParser parser) {
        // The inherited parse gets its own fresh parser, and only the parser passed in is walked
        // below.
        super.parseXMLAndStoreIt(getParser());
		try {
		    // Set to "" at each opening tag and to the text at each TEXT event. At a closing tag
		    // it therefore holds that element's text, or "" for an empty element such as
		    // <balance/>.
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
				    	if(name.equals("user")){
				    		// If a user element has no cardno attribute, getAttributeValue returns
				    		// null and trim throws. The catch then ends the parse, and
				    		// parsingComplete stays true.
				    		cardno = parser.getAttributeValue(null, "cardno").trim();	    		
				        }
				        break;
				    // Returns the text content of the current event as String.
				    case XmlPullParser.TEXT:
				    	currText = parser.getText();
				        break;
				    
				    // Only the closing tags below store anything. Their text is trimmed, so " 2 "
				    // in checkout is kept as "2".
				    case XmlPullParser.END_TAG:
				    	// For error checking
				    	if(name.equals("error")){
				    		this.error = currText.trim();
				    	}else if(name.equals("password")){
				    		this.password = currText.trim();
				    	}else if(name.equals("checkout")){
				    		this.checkout = currText.trim();
				    	}else if(name.equals("overdue")){
				    		this.overdue = currText.trim();
				    	}else if(name.equals("pickup")){
				    		this.pickup = currText.trim();
				    	}else if(name.equals("balance")){
				    		this.balance = currText.trim();
				    	}else if(name.equals("message")){
				    		this.message = currText.trim();
				    	}else if(name.equals("notifications")){
				    		this.notifications = currText.trim();
				    	}

				    	break;
				}
				// Returns next parsing event type. Returns END_DOCUMENT when the end of the input document has been reached.
				eventType = parser.next();
			}			
			// Cleared only when the loop reaches END_DOCUMENT, so true afterwards means an
			// exception stopped the parse.
			this.parsingComplete = false; 
		}catch (Exception e) {
			e.printStackTrace();			
		}
	}
    
    // implement getParser()
    protected XmlPullParser getParser(){
    	XmlPullParser myParser = null;
    	// A non-empty URL string returns null without reading the XML string, and a failure while
    	// building the parser also returns null after printing the exception.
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

	//-------------------- Getter and Setter ------------------------------------------
	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}
	
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCheckout() {
		return checkout;
	}

	public void setCheckout(String checkout) {
		this.checkout = checkout;
	}

	public String getOverdue() {
		return overdue;
	}

	public void setOverdue(String overdue) {
		this.overdue = overdue;
	}

	public String getPickup() {
		return pickup;
	}

	public void setPickup(String pickup) {
		this.pickup = pickup;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getNotifications() {
		return notifications;
	}

	public void setNotifications(String notifications) {
		this.notifications = notifications;
	}
	
	public String getOrigUser() {
		return origUser;
	}

	public void setOrigUser(String origUser) {
		this.origUser = origUser;
	}

	public String getOrigPassword() {
		return origPassword;
	}

	public void setOrigPassword(String origPassword) {
		this.origPassword = origPassword;
	}
}
