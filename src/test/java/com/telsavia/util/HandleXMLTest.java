package com.telsavia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telsavia.bean.BookBean;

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
				+ "<item><barcode>B2</barcode><name>Beta</name><dueDate>2026-12-24</dueDate><renewalTimes>0</renewalTimes></item>"
				+ "</items></reply>";
		HandleBooklistXML reply = new HandleBooklistXML(xml, HandleXML.FETCH_TEXT_TYPE_XML, "card1", "Mum");

		assertEquals("ERROR", reply.getSysErrorCode());
		assertEquals("E01", reply.getError());
		assertEquals("R9", reply.getReferenceNo());
		assertEquals(2, reply.getItemCount());
		assertEquals(2, reply.getBookList().size());
		BookBean second = reply.getBookList().get(1);
		assertEquals("Beta", second.getName());
		assertEquals("B2", second.getBarcode());
		assertEquals("2026-12-24", second.getReturnDate());
		assertEquals("Mum", second.getNickName());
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
		assertNull(cancel.getRefNo());
	}
}
