/*
 * Turns a library catalogue search response, given as XML text, into a list of SearchBookBean
 * objects plus the total and page numbers. The constructor builds a pull parser over the text and
 * runs parseXMLAndStoreIt at once, so the getters hold results as soon as construction returns.
 * For a non-empty URL no parser is built and nothing is filled in. Parsing first hands a fresh
 * parser to the superclass pass, then walks its own parser, gathering each item's child fields
 * into temp fields and turning them into a bean at the item's end tag.
 */
package com.telsavia.util;

import android.text.Html;

import com.telsavia.bean.SearchBookBean;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * @description 馆藏实体（书本）检索
 * 
 *       <response> <page/> <total/> <item> <title/> <author/> <authorLink/>
 *       <bib/> <publication/> <type/> <imageLink/> <copies count=""/>
 *       </item> </response>
 * 
 */
public class HandleSearchBooklistXML extends HandleBooklistXML {
	private static final long serialVersionUID = 1L;
	/**
	 * Created at the first item end tag, so it stays null when the response has no items.
	 */
	private List<SearchBookBean> searchBookList = null;
	private Integer total = null;
	private Integer page = null;
	/**
	 * Fields of the item being read, reset at each item start tag and copied into a bean at its
	 * end tag.
	 */
	private String tempTitle;
	private String tempAuthor;
	private String tempAuthorLink;
	private String tempBIB;
	private String tempPublication;
	private String tempType;
	private String tempImageLink;
	private String tempCopiesCount;
	/**
	 * Starts true and becomes false only once the loop below reaches the end of the document
	 * without an exception.
	 */
	public volatile boolean parsingComplete = true;
	private XmlPullParserFactory xmlFactoryObject;

	public HandleSearchBooklistXML(String result, String textType) {
		super(result, textType, null, null);
		XmlPullParser myParser = getParser();
		if (myParser != null) {
			parseXMLAndStoreIt(myParser);
		}
	}

	@Override
	public void parseXMLAndStoreIt(XmlPullParser myParser) {
		// The superclass pass gets its own parser from getParser, which reads the XML string anew,
		// so myParser is still unread when the loop below starts.
		super.parseXMLAndStoreIt(getParser());

		try {
			int event;
			// Holds the text of the current element, which each END_TAG reads as its content.
			// Each START_TAG clears it, so an element with no text gives "".
			String text = null;

			event = myParser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = myParser.getName();

				switch (event) {
				case XmlPullParser.TEXT:
					text = myParser.getText();
					break;
				case XmlPullParser.START_TAG:
					text = "";
					if (name.equals("item")) {
						// Each item starts empty, so it holds only its own fields.
						tempTitle = tempAuthor = tempAuthorLink = tempBIB = tempPublication = tempType = tempImageLink = tempCopiesCount = null;
					}
					if (name.equals("copies")) {
						// A copies tag without a count attribute gives null here, and trim then
						// throws, which ends the whole parse through the outer catch.
						tempCopiesCount = myParser.getAttributeValue(null, "count").trim();
					}
					break;

				case XmlPullParser.END_TAG:
					if (name.equals("error")) {
						setError(text.trim());
					}

					else if (name.equals("total")) {
						try {
							// Text such as " 42 " gives 42. An empty element leaves text as "",
							// which fails to parse and gives 0. Page below works the same way.
							total = Integer.parseInt(text.trim());
						} catch (NumberFormatException e) {
							total = 0;
						}
					}
					else if (name.equals("page")) {
						try {
							page = Integer.parseInt(text.trim());
						} catch (NumberFormatException e) {
							page = 0;
						}
					}
					else if (name.equals("title")) {
						// Html.fromHtml turns entities and markup into plain text, so "A &amp; B"
						// becomes "A & B".
						tempTitle = Html.fromHtml(text.trim()).toString();
					}
					else if (name.equals("author")) {
						tempAuthor = text.trim();
					}
					else if (name.equals("authorLink")) {
						tempAuthorLink = text.trim();
					}
					else if (name.equals("bib")) {
						tempBIB = text.trim();
					}
					else if (name.equals("publication")) {
						tempPublication = text.trim();
					}
					else if (name.equals("type")) {
						tempType = text.trim();
					}
					else if (name.equals("imageLink")) {
						tempImageLink = text.trim();
					}
					else if (name.equals("item")) {
						if (searchBookList == null) {
							searchBookList = new ArrayList<SearchBookBean>();
						}
						// A field whose tag is missing from this item stays null in the bean.
						searchBookList.add(new SearchBookBean(tempTitle, tempAuthor, tempAuthorLink, tempBIB, tempPublication,
								tempType, tempImageLink, tempCopiesCount));
					}
					break;
				}
				event = myParser.next();
			}
			parsingComplete = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected XmlPullParser getParser() {
		// Only text given as XML is parsed here; a URL yields no parser
		if (getUrlString() != null && !"".equals(getUrlString())) {
			return null;
		} else {
			XmlPullParser myParser = null;

			try {
				StringReader reader = new StringReader(getXMLString());
				xmlFactoryObject = XmlPullParserFactory.newInstance();
				myParser = xmlFactoryObject.newPullParser();
				// With namespaces off, getName returns the tag exactly as written, prefix
				// included, which is what the equals checks above compare against.
				myParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				myParser.setInput(reader);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return myParser;
		}
	}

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

	public List<SearchBookBean> getSearchBookList() {
		return searchBookList;
	}

	public void setSearchBookList(List<SearchBookBean> searchBookList) {
		this.searchBookList = searchBookList;
	}
}
