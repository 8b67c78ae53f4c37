/*
 * Base for XML response handlers: holds the response either as a URL string or as XML text, builds
 * a pull parser over the XML text, and scans it for error and remarks tags. Subclasses pass the
 * result of getParser to parseXMLAndStoreIt and can override both to read their own tags.
 */
package com.telsavia.util;

import java.io.Serializable;
import java.io.StringReader;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * @description 如果没有什么特殊需求，Xml 的解析都可以选择继承该类。
 * 
 */
public abstract class HandleXML implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String FETCH_TEXT_TYPE_URL = "URL";
	public static final String FETCH_TEXT_TYPE_XML = "XML";
	/**
	 * Set by parseXMLAndStoreIt and never cleared, so a second parse on the same object keeps tags
	 * seen before.
	 */
	boolean errorOccurred = false;
	boolean remarkOccurred = false;
	private String urlString = null;
	private String XMLString = null;
	private XmlPullParserFactory xmlFactoryObject;
	protected SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	public volatile boolean parsingComplete = true;
	private String sysErrorCode = null;

	public String getUrlString() {
		return urlString;
	}

	public String getXMLString() {
		return XMLString;
	}

	/**
	 * Any textType other than URL, not only XML, stores result as XML text. A null textType throws
	 * NullPointerException.
	 */
	public HandleXML(String result, String textType) {
		if (textType.equals(FETCH_TEXT_TYPE_URL)) {
			urlString = result;
		} else {
			XMLString = result;
		}
	}

	/**
	 * 
	 * @description 检查 error 与 remarks 标签，子类可覆盖并扩展。
	 */
	public void parseXMLAndStoreIt(XmlPullParser myParser) {
		try {
			int event;
			event = myParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = myParser.getName();
				switch (event) {
				case XmlPullParser.TEXT:
					myParser.getText();
					break;

				case XmlPullParser.END_TAG:
					if (name.equals("error")) {
						errorOccurred = true;
					}
					if (name.equals("remarks")) {
						remarkOccurred = true;
					}
					break;
				}
				event = myParser.next();
			}
			parsingComplete = false;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// If there is an error and there is a reason for the error, we set our
		// sysErrorCode field to show there is an error.
		if (errorOccurred && remarkOccurred) {
			// Runs even after the catch, so tags seen before a parse exception still count. An
			// error tag without a remarks tag leaves sysErrorCode null.
			sysErrorCode = "ERROR";
		}
	}

	protected XmlPullParser getParser() {
		// Only text given as XML is parsed here; a URL yields no parser
		if (urlString != null && !"".equals(urlString)) {
			return null;
		} else {
			XmlPullParser myParser = null;

			try {
				// A null XML string makes StringReader throw NullPointerException, which is
				// caught, so the method returns null.
				StringReader reader = new StringReader(XMLString);
				xmlFactoryObject = XmlPullParserFactory.newInstance();
				myParser = xmlFactoryObject.newPullParser();
				myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				myParser.setInput(reader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return myParser;
		}
	}

	public String getSysErrorCode() {
		return sysErrorCode;
	}

	public void setSysErrorCode(String sysErrorCode) {
		this.sysErrorCode = sysErrorCode;
	}

}
