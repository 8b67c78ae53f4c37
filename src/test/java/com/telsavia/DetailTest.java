/*
 * Checks the detail screen reached from a search result. It covers the displayed fields, the
 * holdings table and its extra rows loaded on scrolling, the cover, author search, saving,
 * copying, sharing and reserving. openDetail runs a search through SearchTest, waits for the
 * results activity to start the detail activity, and builds that activity from the captured
 * intent. HistoryTest reuses it. The reservation test lays out the whole window to check that
 * every label, value and button fits on screen.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.nextStarted;
import static com.telsavia.CatalogueRule.waitFor;
import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telsavia.components.MyScrollView;
import com.telsavia.db.BookSearchHistoryHelper;
import com.telsavia.db.PreferenceHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** J8, J9 and J10: a book's detail with holdings and cover, saved, copied, shared and reserved. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	/**
	 * Package-private so other tests can open a detail screen. The array lets the lambda keep the
	 * intent it found.
	 */
	static BookSearchResultDetailActivity openDetail(String key) {
		BookSearchResultActivity results = SearchTest.search(SearchTest.searchTab(), key, 0);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(results, BookSearchResultDetailActivity.class)) != null);
		return Robolectric.buildActivity(BookSearchResultDetailActivity.class, started[0]).setup().get();
	}

	private static String lastHolding(TableLayout table, int fromEnd) {
		// fromEnd 1 is the last row. A holding row's first cell holds the library and its second
		// the call number, joined here by a space.
		View row = table.getChildAt(table.getChildCount() - fromEnd);
		return ((TextView) ((TableRow) row).getChildAt(0)).getText() + " " + ((TextView) ((TableRow) row).getChildAt(1)).getText();
	}

	@Test
	public void detailShowsFieldsHoldingsAndCoverAndSearchesTheAuthor() {
		BookSearchResultDetailActivity detail = openDetail("java");
		assertEquals("陳大文", ((TextView) detail.findViewById(R.id.txt_author)).getText().toString());
		assertEquals("9789620001234", ((TextView) detail.findViewById(R.id.txt_isbn)).getText().toString());
		TableLayout table = (TableLayout) detail.findViewById(R.id.tableLayout1);
		// Four rows come before anything the holdings add.
		int fixedRows = 4;
		// After the first load the table has 9 rows, and lastHolding(table, 2) shows that a
		// holding sits second from the end.
		assertEquals(fixedRows + 1 + 3 + 1, table.getChildCount());
		assertEquals("Sha Tin Public Library 005.133 CHE", lastHolding(table, 2));
		// Opening the detail adds exactly one HISTORY record.
		assertEquals(1, new BookSearchHistoryHelper(detail).getRecords("TYPE='HISTORY'").size());
		// The cover is loaded in the background, so the test waits until the image view has a
		// drawable.
		waitFor(() -> ((android.widget.ImageView) detail.findViewById(R.id.imageViewBook)).getDrawable() != null);

		MyScrollView scroll = (MyScrollView) detail.findViewById(R.id.detailScrollView);
		// The scroll view is laid out only 300 pixels tall, so the table runs past the visible
		// area and there is room to scroll.
		scroll.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		scroll.layout(0, 0, 480, 300);
		// Two scrolls are made, and the second reaches the table's height. Afterwards the table
		// grows to 10 rows, with a holding now in the last row.
		scroll.scrollTo(0, 5);
		scroll.scrollTo(0, table.getHeight());
		waitFor(() -> table.getChildCount() == fixedRows + 1 + 5);
		assertEquals("Kowloon Public Library 005.133 CHE c.2", lastHolding(table, 1));

		detail.findViewById(R.id.button_author).performClick();
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(detail, BookSearchResultActivity.class)) != null);
		BookSearchResultActivity byAuthor = Robolectric.buildActivity(BookSearchResultActivity.class, started[0]).setup().get();
		// The author search returns only this one book.
		assertEquals("[Java 程式設計入門]", SearchTest.titles((ListView) byAuthor.findViewById(R.id.searchResultList)).toString());
	}

	@Test
	public void bookIsSavedCopiedAndShared() {
		BookSearchResultDetailActivity detail = openDetail("java");
		View save = detail.findViewById(R.id.button_save);
		// The save button shows only after loading finishes, so the test waits for it.
		waitFor(() -> save.getVisibility() == View.VISIBLE);
		save.performClick();
		BookSearchHistoryHelper history = new BookSearchHistoryHelper(detail);
		assertEquals("Java 程式設計入門", history.getRecords("TYPE='FAVOURITE'").get(0).getName());
		// Saving as a favourite also stores the cover image for that record.
		assertTrue(history.getRecordImage("FAVOURITE", history.getRecords("TYPE='FAVOURITE'").get(0).getBib()) != null);

		detail.findViewById(R.id.button_copy).performClick();
		String copied = ((ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
		assertTrue(copied, copied.contains("ISBN:9789620001234"));

		// Share reacts to a touch, not a click, so its touch listener is called with an
		// ACTION_DOWN event.
		shadowOf(detail.findViewById(R.id.button_share)).getOnTouchListener().onTouch(detail.findViewById(R.id.button_share),
				android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		Intent chooser = shadowOf(detail).getNextStartedActivity();
		// The started intent is a chooser, and the send intent itself is inside its EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/lib/item?id=chamo:1"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void reservePlacesTheReservationAtTheChosenLibrary() {
		LoansTest.storeAccount("A1234567", "secret1", "Mum");
		BookSearchResultDetailActivity detail = openDetail("java");
		android.widget.ImageView cover = (android.widget.ImageView) detail.findViewById(R.id.imageViewBook);
		waitFor(() -> cover.getDrawable() != null);
		// Measuring and laying out the decor view at the display's size gives every view a real
		// position in the window.
		int width = detail.getResources().getDisplayMetrics().widthPixels;
		View screen = detail.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(detail.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, width, detail.getResources().getDisplayMetrics().heightPixels);
		assertTrue(cover.isShown() && cover.getWidth() > 0);
		for (int id : new int[] { R.id.txt_book_name, R.id.txt_book_ref_no, R.id.txt_author, R.id.txt_publisher, R.id.txt_details,
				R.id.txt_category, R.id.txt_isbn, R.id.txt_no_of_reservations }) {
			View value = detail.findViewById(id);
			// Both the label cell and the value cell of each field's row must fit inside the
			// screen width.
			assertWithinScreen(((TableRow) value.getParent()).getChildAt(0), width);
			assertWithinScreen(value, width);
		}
		for (int id : new int[] { R.id.button_share, R.id.button_copy, R.id.button_save, R.id.button_author, R.id.button_category, R.id.button_reserve }) {
			assertWithinScreen(detail.findViewById(id), width);
		}
		detail.findViewById(R.id.button_reserve).performClick();
		android.app.Dialog popup = ShadowDialog.getLatestDialog();
		((Spinner) popup.findViewById(R.id.spinner_reserve_library_list)).setSelection(1);
		// Reset first, so the assertion below proves the reservation itself set the flag.
		BookReservelistActivity.forceRefresh = false;
		popup.findViewById(R.id.button_confirm_reserve).performClick();
		// No message dialog was shown before, so null lets any showing one match.
		assertEquals("預約成功：Java 程式設計入門，取書地點：Kowloon Public Library", waitForDialogOtherThan(null));
		assertTrue(BookReservelistActivity.forceRefresh);
		// The chosen library's code is stored under RESERVELIBRARYCODE, and column 1 of the row
		// holds it.
		Cursor saved = new PreferenceHelper(detail).getPreferences("KEY", "RESERVELIBRARYCODE");
		assertEquals("KLN", saved.getString(1));
		LibraryTabWidget main = CatalogueRule.startApp();
		// Navigation item 1 is the reservations tab. After the new reservation the list has 4
		// rows, and the new book is last at index 3.
		main.getActionBar().setSelectedNavigationItem(1);
		com.telsavia.components.SectionListView list = (com.telsavia.components.SectionListView) main.findViewById(R.id.listViewReserve);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 4);
		assertEquals("Java 程式設計入門", LoansTest.rows(list.getAdapter()).get(3));
	}

	private static void assertWithinScreen(View view, int width) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Fails, naming the view and its span, if the view starts left of the window, has zero
		// width, or ends past the screen width.
		assertTrue(view + " at " + at[0] + "+" + view.getWidth(), at[0] >= 0 && view.getWidth() > 0 && at[0] + view.getWidth() <= width);
	}

	@Test
	public void reserveNeedsAnAccount() {
		BookSearchResultDetailActivity detail = openDetail("java");
		// With no account stored, the reserve button is disabled.
		assertFalse(detail.findViewById(R.id.button_reserve).isEnabled());
	}
}
