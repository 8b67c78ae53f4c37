/*
 * Checks the History tab: viewed books and favourites are listed with covers, a favourite opens
 * its detail, one record can be deleted from the context menu, and all records can be deleted at
 * once. Records are created by opening details through DetailTest. The tests then read them back
 * through the tab's list and through BookSearchHistoryHelper. The type spinner switches the list
 * between history and favourites, and each switch is followed by a wait for the reload.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.clickRow;
import static com.telsavia.CatalogueRule.nextStarted;
import static com.telsavia.CatalogueRule.waitFor;
import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsavia.db.BookSearchHistoryHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** J11: the History tab lists viewed books and favourites with covers; one opens, one or all are deleted. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	/**
	 * Returns the message of the dialog that follows the confirmation. If the click opened no new
	 * dialog, before equals question, so null is passed and any showing dialog matches.
	 */
	private static String confirm(View button) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		button.performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return waitForDialogOtherThan(question == before ? null : question);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recordsAreListedOpenedAndDeleted() {
		// Viewing two books makes two HISTORY records, and saving the second also makes one
		// FAVOURITE.
		DetailTest.openDetail("hobbit");
		BookSearchResultDetailActivity detail = DetailTest.openDetail("java");
		View save = detail.findViewById(R.id.button_save);
		waitFor(() -> save.getVisibility() == View.VISIBLE);
		save.performClick();

		LibraryTabWidget main = CatalogueRule.startApp();
		// Item 3 is the History tab.
		main.getActionBar().setSelectedNavigationItem(3);
		ListView list = (ListView) main.findViewById(R.id.searchHistoryList);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
		// A TreeSet sorts the titles, so the assertion does not depend on the list's order.
		assertEquals("[Java 程式設計入門, The Hobbit]", new java.util.TreeSet<String>(SearchTest.titles(list)).toString());
		assertNotNull(((com.telsavia.bean.SearchBookBean) ((java.util.Map<?, ?>) list.getItemAtPosition(0)).get("result")).getBookImage());
		int width = main.getResources().getDisplayMetrics().widthPixels;
		for (int i = 0; i < 2; i++) {
			View row = list.getAdapter().getView(i, null, list);
			// Each row is measured at screen width with unlimited height, so line counts reflect
			// real wrapping: one line for the title, two for the detail.
			row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			row.layout(0, 0, width, row.getMeasuredHeight());
			TextView title = (TextView) row.findViewById(R.id.bookTitle);
			assertEquals(title.getText().toString(), 1, title.getLineCount());
			assertEquals(2, ((TextView) row.findViewById(R.id.bookDetail)).getLineCount());
		}

		((Spinner) main.findViewById(R.id.spinnerHistType)).setSelection(1);
		waitFor(() -> list.getCount() == 1);
		clickRow(list, 0);
		// Tapping the favourite starts its detail screen.
		waitFor(() -> nextStarted(main, BookSearchResultDetailActivity.class) != null);

		// No real long press happens, so a context item with id 1 is built by hand, with menu info
		// pointing at row 0. The tab's delete handler reads both.
		RoboMenuItem delete = new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(list, 0, 0);
			}
		};
		// The fragment's tag is the tab index, "3".
		BookSearchHistoryActivity history = (BookSearchHistoryActivity) main.getFragmentManager().findFragmentByTag("3");
		history.onContextItemSelected(delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		BookSearchHistoryHelper records = new BookSearchHistoryHelper(main);
		waitFor(() -> records.getRecords("TYPE='FAVOURITE'").isEmpty());
		// Deleting the favourite leaves both HISTORY records in place.
		assertEquals(2, records.getRecords("TYPE='HISTORY'").size());

		((Spinner) main.findViewById(R.id.spinnerHistType)).setSelection(0);
		// Delete-all is enabled only once the history rows are loaded, so the test waits for both.
		waitFor(() -> list.getCount() == 2 && main.findViewById(R.id.buttonDeleteAll).isEnabled());
		assertEquals(main.getString(R.string.dialog_history_item_deleted), confirm(main.findViewById(R.id.buttonDeleteAll)));
		assertEquals(0, records.getRecords("TYPE='HISTORY'").size());
	}

	@Test
	public void viewingABookKeepsTheRecordsOfOtherBooks() {
		BookSearchHistoryHelper records = new BookSearchHistoryHelper(RuntimeEnvironment.getApplication());
		// A record for another book is created directly, without the catalogue.
		records.createRecord("HISTORY", "World Atlas", "Ann Maps", "Map House", "9780000000012", "/lib/item?id=chamo:12", null, null, null, null);
		DetailTest.openDetail("java");
		// Viewing the java book must add its record without removing the record of World Atlas.
		assertEquals("[Java 程式設計入門, World Atlas]", new java.util.TreeSet<String>(titles(records.getRecords("TYPE='HISTORY'"))).toString());
	}

	private static java.util.List<String> titles(java.util.List<com.telsavia.bean.SearchBookBean> beans) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (com.telsavia.bean.SearchBookBean bean : beans) {
			titles.add(bean.getName());
		}
		return titles;
	}
}
