/*
 * Stores one account, opens the reservations tab and checks the listed reservations. One
 * reservation is refused with a cannot-cancel dialog, and another is cancelled after a
 * confirmation. Each wait passes the previous dialog to waitForDialogOtherThan, so an older dialog
 * still showing is not taken for the new one.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.clickRow;
import static com.telsavia.CatalogueRule.waitFor;
import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telsavia.components.SectionListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J5: reservations are listed and cancelled on the catalogue; one ready for pickup cannot be. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	@Test
	public void reservationsAreListedAndCancelled() {
		LoansTest.storeAccount("A1234567", "secret1", "Mum");
		LibraryTabWidget main = CatalogueRule.startApp();
		main.getActionBar().setSelectedNavigationItem(1);
		SectionListView list = (SectionListView) main.findViewById(R.id.listViewReserve);
		waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
		// Position 0 is the account header showing the nickname, so the two reservations are rows
		// 1 and 2.
		assertEquals("[# Mum, Android Programming, Learning Android]", LoansTest.rows(list.getAdapter()).toString());

		clickRow(list, 2);
		// Row 2 must be refused with dialog_reserve_cannot_cancel and no question asked.
		assertEquals(main.getString(R.string.dialog_reserve_cannot_cancel), waitForDialogOtherThan(null));

		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		clickRow(list, 1);
		assertEquals(main.getString(R.string.dialog_cancel_reserve), waitForDialogOtherThan(before));
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The expected reply carries the reference R1 returned for the cancelled reservation.
		assertEquals("參考編號：R1\n預約已取消", waitForDialogOtherThan(question));

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the result dialog is dismissed the list must reload to two rows, with Android
		// Programming gone.
		waitFor(() -> list.getCount() == 2);
		assertEquals("[# Mum, Learning Android]", LoansTest.rows(list.getAdapter()).toString());
	}
}
