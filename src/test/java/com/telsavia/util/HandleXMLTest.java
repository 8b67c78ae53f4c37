/*
 * Feeds literal XML into the parser classes and checks the values they expose. A reply with
 * remarks gets the system error code ERROR, and one without remarks gets null. Counts and
 * attributes are trimmed. Each item or copy keeps only its own elements, so a field it lacks stays
 * null instead of taking a neighbour's value. FETCH_TEXT_TYPE_XML passes the markup itself as the
 * first argument.
 */
package com.telsavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.telsavia.bean.BookBean;
import com.telsavia.bean.SearchBookBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: the catalogue's XML replies parsed into beans and error codes. */
@RunWith(RobolectricTestRunner.class)
public class HandleXMLTest {

	@Test
	public void booklistReplyGivesBeansAndErrorCode() {
		String xml = "<reply><error>E01</error><remarks>try later</remarks><reference>R9</reference>"
				+ "<items count=\" 2 \">"
				+ "<item><barcode>B1</barcode><name>Alpha</name><dueDate>2026-12-20</dueDate><renewalTimes>1</renewalTimes></item>"
				+ "<item><barcode>B2</barcode><name>Beta</name><dueDate>2026-12-24</dueDate><renewalTimes>0</renewalTimes><canCancel>Y</canCancel></item>"
				+ "</items></reply>";
		// Card number and nickname come from the caller, and the nickname is copied onto every
		// BookBean.
		HandleBooklistXML reply = new HandleBooklistXML(xml, HandleXML.FETCH_TEXT_TYPE_XML, "card1", "Mum");

		assertEquals("ERROR", reply.getSysErrorCode());
		assertEquals("E01", reply.getError());
		assertEquals("R9", reply.getReferenceNo());
		assertEquals(2, reply.getItemCount());
		assertEquals(2, reply.getBookList().size());
		BookBean second = reply.getBookList().get(1);
		assertEquals("Beta", second.getName());
		assertEquals("B2", second.getBarcode());
		// dueDate is read into the return date.
		assertEquals("2026-12-24", second.getReturnDate());
		assertEquals("Mum", second.getNickName());
		assertEquals(true, second.isCanCancel());
		// canCancel Y becomes true, and with no cancel link element the link stays null.
		assertEquals(null, second.getCancelLink());
		assertEquals("[B1, B2]", reply.getBarcodeList().toString());
	}

	@Test
	public void replyWithoutRemarksHasNoErrorCodeAndLoginReadsCardAttribute() {
		HandleLoginXML login = new HandleLoginXML(
				"<login><user cardno=\" 123 \"/><error>bad</error><checkout>3</checkout></login>", "XML");
		assertNull(login.getSysErrorCode());
		assertEquals("123", login.getCardno());
		assertEquals("bad", login.getError());
		assertEquals("3", login.getCheckout());

		HandleCancelReserveXML cancel = new HandleCancelReserveXML("http://x/reply.xml", HandleXML.FETCH_TEXT_TYPE_URL);
		// Given the URL type with this address, no reference number is read and getRefNo is null.
		assertNull(cancel.getRefNo());
	}

	@Test
	public void eachElementItemAndCopyKeepsOnlyItsOwnValues() {
		HandleBooklistXML list = new HandleBooklistXML("<reply><reference>R9</reference><error></error><items count=\"2\">"
				+ "<item><barcode>B1</barcode><name>Loan</name><dueDate>2026-12-20</dueDate><overdueFlag>Y</overdueFlag>"
				+ "<renewalReason>limit</renewalReason></item><item><barcode>B2</barcode><name>Reserved</name></item></items></reply>",
				HandleXML.FETCH_TEXT_TYPE_XML, "card1", "Mum");
		// An empty error element yields "" rather than null.
		assertEquals("", list.getError());
		BookBean reserved = list.getBookList().get(1);
		// The second item has no dueDate, overdueFlag or renewalReason, so it must not inherit the
		// first item's values.
		assertNull(reserved.getReturnDate());
		assertFalse(reserved.getIsOverdue());
		assertNull(reserved.getRenewalReason());

		SearchBookBean book = new HandleSearchBookResultlistXML("<record><canReserve>Y</canReserve>"
				+ "<copies><copy><libraryNo>CEN</libraryNo><canReserve>N</canReserve></copy></copies></record>", HandleXML.FETCH_TEXT_TYPE_XML).getSearchBookBean();
		// The record-level canReserve Y sets the book's flag, while the copy's own N is kept in
		// its holdings row at index 6.
		assertTrue(book.isCanReserve());
		assertEquals("N", book.getLibraryHoldings().get(0)[6]);

		SearchBookBean second = new HandleSearchBooklistXML("<response><total>2</total><item><title>First</title><author>Ann Author</author>"
				+ "<imageLink>/covers/1.jpg</imageLink><copies count=\"1\"/></item><item><title>Second</title><copies count=\"3\"/></item></response>",
				HandleXML.FETCH_TEXT_TYPE_XML).getSearchBookList().get(1);
		assertEquals("Second", second.getName());
		// The second item lacks author and imageLink, so both stay null instead of carrying the
		// first item's.
		assertNull(second.getAuthor());
		assertNull(second.getImageLink());

		String[] kln = new HandleSearchBookResultlistXML("<detail><title>T</title><copies><copy><libraryNo>CEN</libraryNo><unit>Adult</unit>"
				+ "<canReserve>Y</canReserve></copy><copy><libraryNo>KLN</libraryNo></copy></copies></detail>", HandleXML.FETCH_TEXT_TYPE_XML)
				.getSearchBookBean().getLibraryHoldings().get(1);
		// Each holdings row has seven slots with the library number first; the KLN copy has only
		// that number, so the rest stay null instead of repeating CEN's unit or canReserve.
		assertEquals("[KLN, null, null, null, null, null, null]", java.util.Arrays.toString(kln));
	}
}
