/*
 * Checks the loans screen: loans of every stored account are grouped under headers, sorted, and
 * renewed, and the catalogue's messages are shown as dialogs. storeAccount, rows and positionOf
 * are package-private so other tests can reuse them. Each test stores accounts and starts the app,
 * then waits on the list or a dialog. Some tests stop the server or remove the network to check
 * messages that do not depend on a fresh reply.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.waitFor;
import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.Adapter;
import android.widget.Spinner;

import com.telsavia.bean.BookBean;
import com.telsavia.components.SectionListItem;
import com.telsavia.components.SectionListView;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3 and J4: loans of every account listed, sorted, renewed, and the catalogue's messages shown. */
@RunWith(RobolectricTestRunner.class)
public class LoansTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	/**
	 * The app fetches loans for every account in this table when the main screen starts.
	 */
	static void storeAccount(String id, String password, String nickname) {
		new AccountHelper(RuntimeEnvironment.getApplication()).createRecord(id, password, null, null, nickname);
	}

	static List<String> rows(Adapter adapter) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object row = adapter.getItem(i);
			// Rows that are not SectionListItem are section headers, shown as "# " followed by
			// their text.
			rows.add(row instanceof SectionListItem ? ((BookBean) ((SectionListItem) row).item).getName() : "# " + row);
		}
		return rows;
	}

	/**
	 * List positions count header rows too. -1 means no loan has that title.
	 */
	static int positionOf(SectionListView list, String title) {
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof SectionListItem && ((BookBean) ((SectionListItem) row).item).getName().equals(title)) {
				return i;
			}
		}
		return -1;
	}

	private static String loanText(SectionListView list, String title) {
		int position = positionOf(list, title);
		// Null when absent, so the caller's String.valueOf gives "null" and keeps waiting until
		// the row appears.
		return position < 0 ? null : list.getItemAtPosition(position).toString();
	}

	@Test
	public void loansAreListedSortedAndRenewed() {
		storeAccount("A1234567", "secret1", "Mum");
		LibraryTabWidget main = CatalogueRule.startApp();
		SectionListView list = (SectionListView) main.findViewById(R.id.section_list_view);
		waitFor(() -> list.getAdapter() != null && list.getCount() > 0);

		List<String> rows = rows(list.getAdapter());
		// The header shows the account's nickname and its loan count.
		assertEquals("# Mum (3 items)", rows.get(0));
		assertEquals("[Hong Kong History, Java 程式設計入門, The Hobbit]", new java.util.TreeSet<String>(rows.subList(1, 4)).toString());
		// The fetched loans are also saved through BookHelper.
		assertEquals(3, new BookHelper(main).getBorrowedBooks().getCount());
		BooklistActivity loans = (BooklistActivity) main.getFragmentManager().findFragmentByTag("0");
		loans.sortBy(BooklistActivity.SORT_BY_NICKNAME);
		List<String> sorted = rows(list.getAdapter());
		// Sorting twice by the same key must give the same rows, not reversed ones.
		loans.sortBy(BooklistActivity.SORT_BY_NICKNAME);
		assertEquals(sorted, rows(list.getAdapter()));

		((Spinner) main.findViewById(R.id.spinner_sortby)).setSelection(1);
		waitFor(() -> rows(list.getAdapter()).get(0).contains("overdue"));
		String dueSoon = LocalDate.now().plusDays(3).toString();
		// The first header is two days ago, overdue. Its single loan puts the due-soon header at
		// index 2 and that loan at index 3.
		assertEquals("# " + LocalDate.now().minusDays(2) + " (1 items overdue 2 days)", rows(list.getAdapter()).get(0));
		assertEquals("# " + dueSoon + " (1 items due in 3 days)", rows(list.getAdapter()).get(2));

		// Row 5 is a loan at its renewal limit. Tapping it shows the catalogue's message and
		// leaves the row unchecked.
		CatalogueRule.clickRow(list, 5);
		assertEquals("續借次數已達上限", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		assertFalse(list.isItemChecked(5));

		list.setItemChecked(3, true);
		main.findViewById(R.id.button_renew_selected).performClick();
		android.app.AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String reply = waitForDialogOtherThan(question);
		assertEquals("Mum : 已續借 1 項 ", reply);
		android.app.AlertDialog replyDialog = ShadowAlertDialog.getLatestAlertDialog();
		// OK on the reply reloads the list. The renewed loan then shows a due date 17 days ahead
		// and a renewal count of 1.
		replyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String renewed = LocalDate.now().plusDays(17).toString();
		waitFor(() -> String.valueOf(loanText(list, "Java 程式設計入門")).contains(renewed));
		assertTrue(loanText(list, "Java 程式設計入門").contains("Renewed:1"));
	}

	@Test
	public void storedNoLoansMessageIsShownAgainWithoutGoingOnline() {
		storeAccount("B7654321", "secret2", "Dad");
		LibraryTabWidget main = CatalogueRule.startApp();
		assertEquals(main.getString(R.string.dialog_no_borrowed_book), waitForDialogOtherThan(null));
		// With the server stopped, the second start can show the message only from what the first
		// fetch stored.
		catalogue.server.stop();
		android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		CatalogueRule.startApp();
		assertEquals(main.getString(R.string.dialog_no_borrowed_book), waitForDialogOtherThan(shown));
	}

	@Test
	public void wrongLoginOfAnyAccountNoLoansAndLostNetworkGiveTheirMessages() {
		// One account with a wrong password is enough to show the wrong-login message, even though
		// another account is valid.
		storeAccount("A1234567", "wrong", "Mum");
		storeAccount("B7654321", "secret2", "Dad");
		LibraryTabWidget main = CatalogueRule.startApp();
		assertEquals(main.getString(R.string.dialog_wrong_login), waitForDialogOtherThan(null));

		// Removing the wrong account leaves only the account with no loans, so a refresh gives the
		// no-loans message.
		new AccountHelper(main).deleteRecordFromDB("A1234567");
		android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.button_refresh).performClick();
		assertEquals(main.getString(R.string.dialog_no_borrowed_book), waitForDialogOtherThan(shown));

		storeAccount("A1234567", "secret1", "Mum");
		SectionListView list = (SectionListView) main.findViewById(R.id.section_list_view);
		main.findViewById(R.id.button_refresh).performClick();
		// Four rows are one header plus three loans.
		waitFor(() -> list.getCount() == 4);
		catalogue.server.stop();
		// With no active network, a refresh shows the network error and keeps the rows already
		// loaded.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shown = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(R.id.button_refresh).performClick();
		assertEquals(main.getString(R.string.dialog_network_error), waitForDialogOtherThan(shown));
		assertEquals(4, list.getCount());
	}
}
