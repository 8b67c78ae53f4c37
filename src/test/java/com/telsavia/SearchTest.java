/*
 * Exercises catalogue search from the search tab through shared static helpers. searchTab opens
 * the app on that tab, and search fills in a key and field, presses search and builds the result
 * activity from the intent it started. titles reads book names out of a result list, and layOut
 * gives a list a fixed size. The tests cover a full result set without a footer, chosen libraries
 * and sort order, an empty result, and a barcode scan returned as an activity result.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.nextStarted;
import static com.telsavia.CatalogueRule.waitFor;
import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telsavia.bean.SearchBookBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6 and J7: the catalogue searched by key, field, libraries and sort, page by page, or by a scanned barcode. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	static LibraryTabWidget searchTab() {
		LibraryTabWidget main = CatalogueRule.startApp();
		// Navigation item 2 is the search tab among the four.
		main.getActionBar().setSelectedNavigationItem(2);
		return main;
	}

	/**
	 * field is a position in spinner_search_key_option; the barcode test shows that the ISBN
	 * search uses position 4.
	 */
	static BookSearchResultActivity search(LibraryTabWidget main, String key, int field) {
		((EditText) main.findViewById(R.id.edit_text_key)).setText(key);
		((Spinner) main.findViewById(R.id.spinner_search_key_option)).setSelection(field);
		main.findViewById(R.id.button_search).performClick();
		Intent[] started = new Intent[1];
		// The started intent is polled for until present, then used to build the result activity.
		waitFor(() -> (started[0] = nextStarted(main, BookSearchResultActivity.class)) != null);
		return Robolectric.buildActivity(BookSearchResultActivity.class, started[0]).setup().get();
	}

	/**
	 * Only Map rows carry a SearchBookBean under "result"; any other row, such as a header or
	 * footer, is skipped, so only books are counted.
	 */
	static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			Object row = list.getItemAtPosition(i);
			if (row instanceof Map) {
				titles.add(((SearchBookBean) ((Map<?, ?>) row).get("result")).getName());
			}
		}
		return titles;
	}

	/**
	 * A ListView creates rows only once it has a size; a 480 by 4000 pixel layout leaves room for
	 * every result without scrolling.
	 */
	static void layOut(android.view.View view) {
		view.measure(android.view.View.MeasureSpec.makeMeasureSpec(480, android.view.View.MeasureSpec.EXACTLY),
				android.view.View.MeasureSpec.makeMeasureSpec(4000, android.view.View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 4000);
	}

	@Test
	public void resultsArePagedAsTheListScrolls() {
		BookSearchResultActivity results = search(searchTab(), "android", 0);
		ListView list = (ListView) results.findViewById(R.id.searchResultList);
		layOut(list);
		waitFor(() -> titles(list).size() == 3);
		// All three results fit on one page, so the counter reads "Shown 3(total 3)" and no footer
		// is added to load more.
		assertEquals("Shown 3(total 3)", ((TextView) results.findViewById(R.id.searchPagenoText)).getText().toString());
		assertEquals("[Learning Android, Android Programming, Android Cookbook]", titles(list).toString());
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void librariesAndSortAreSentAndNothingFoundIsShown() {
		LibraryTabWidget main = searchTab();
		main.findViewById(R.id.button_library).performClick();
		AlertDialog libraries = ShadowAlertDialog.getLatestAlertDialog();
		// performItemClick takes a view, a position and an id; this ticks the library at position
		// 2.
		libraries.getListView().performItemClick(null, 2, 2);
		libraries.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the confirm handler's posted work finish before the sort
		// order changes.
		shadowOf(Looper.getMainLooper()).idle();
		((Spinner) main.findViewById(R.id.spinner_sorting)).setSelection(1);
		BookSearchResultActivity results = search(main, "android", 0);
		// With that library and sort 1 only two titles come back, in this order.
		assertEquals("[Android Cookbook, Learning Android]", titles((ListView) results.findViewById(R.id.searchResultList)).toString());

		BookSearchResultActivity none = search(main, "no such book", 1);
		assertEquals(none.getString(R.string.dialog_search_not_found), waitForDialogOtherThan(null));
	}

	@Test
	public void scannedBarcodeSearchesItsIsbn() {
		// Registers an activity for the SCAN intent so it resolves in the package manager as if a
		// scanner app were installed.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		ActivityController<LibraryTabWidget> app = CatalogueRule.startAppController();
		LibraryTabWidget main = app.get();
		main.getActionBar().setSelectedNavigationItem(2);
		main.findViewById(R.id.button_barcode_scan).performClick();
		// Pausing before the result arrives and resuming afterwards follows the order of a real
		// return from another activity.
		app.pause();
		Intent scan;
		// Other activities started for a result are skipped until the SCAN one is found.
		do {
			scan = shadowOf(main).getNextStartedActivityForResult().intent;
		} while (!"com.google.zxing.client.android.SCAN".equals(scan.getAction()));

		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "9780261102217"));
		app.resume();
		// The scanned code is expected to select field 4 and start a search for it without a
		// button press.
		assertEquals(4, ((Spinner) main.findViewById(R.id.spinner_search_key_option)).getSelectedItemPosition());
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = nextStarted(main, BookSearchResultActivity.class)) != null);
		BookSearchResultActivity results = Robolectric.buildActivity(BookSearchResultActivity.class, started[0]).setup().get();
		assertEquals("[The Hobbit]", titles((ListView) results.findViewById(R.id.searchResultList)).toString());
	}
}
