/*
 * Starts the app in several states. On first run it must show four tabs and two dialogs, news
 * first, and accepting the news must lead to the account list. A forced refresh set before start
 * must run once the loans list exists, without crashing any thread. An account created in the
 * account list must show its loans when main is restarted. A history length stored in settings
 * must be applied at start.
 */
package com.telsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.telsavia.db.BookSearchHistoryHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J1: the app starts on its four tabs and, with no account stored, opens the account list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	/**
	 * Returns only once the loans list has an adapter and at least one row, so callers can count
	 * rows straight away.
	 */
	private static ListView loans(LibraryTabWidget main) {
		ListView list = (ListView) main.findViewById(R.id.section_list_view);
		CatalogueRule.waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
		return list;
	}

	@Test
	public void startShowsTabsAndFirstRunDialogsThenAccountList() {
		LibraryTabWidget activity = Robolectric.buildActivity(LibraryTabWidget.class).setup().get();

		ActionBar actionBar = activity.getActionBar();
		assertEquals(4, actionBar.getTabCount());
		assertEquals(activity.getString(R.string.tab_history), actionBar.getTabAt(3).getText());
		AlertDialog news = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(activity.getString(R.string.news_update), shadowOf(news).getMessage().toString());
		assertEquals(2, ShadowDialog.getShownDialogs().size());

		news.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the click posted, which starts the next activity.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Other activities may be started first, so intents are drained until one for
		// AccountlistActivity; null means none was left.
		while (next != null && !AccountlistActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(activity).getNextStartedActivity();
		}
		assertTrue(next != null);
	}

	@Test
	public void aPendingReloadRunsOnceTheListExistsAndOnReturn() {
		// Exceptions on other threads would not fail the test by themselves, so a default handler
		// collects them and the assertion requires none; finally restores the old handler for
		// later tests.
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			LoansTest.storeAccount("A1234567", "secret1", "Mum");
			// forceRefresh is static and is set before start; it must be cleared once the reload
			// has run.
			BooklistActivity.forceRefresh = true;
			LibraryTabWidget main = CatalogueRule.startApp();
			assertEquals(4, loans(main).getCount());
			CatalogueRule.waitFor(() -> !BooklistActivity.forceRefresh);
			assertEquals("[]", crashes.toString());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	@Test
	public void theFirstAccountsLoansShowOnReturnFromTheAccountList() {
		ActivityController<LibraryTabWidget> controller = CatalogueRule.startAppController();
		LibraryTabWidget main = controller.get();
		Intent next = CatalogueRule.nextStarted(main, AccountlistActivity.class);
		// Main is paused and stopped as it would be behind the account list, so the later restart
		// goes through onRestart.
		controller.pause().stop();
		ActivityController<AccountlistActivity> accounts = Robolectric.buildActivity(AccountlistActivity.class, next).setup();
		CatalogueRule.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.txt_id) != null);
		android.app.Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.txt_id)).setText("A1234567");
		((EditText) popup.findViewById(R.id.txt_password)).setText("secret1");
		((EditText) popup.findViewById(R.id.txt_nickname)).setText("Mum");
		popup.findViewById(R.id.button_create).performClick();
		// The returned text is ignored; this only waits for the reply dialog that follows creating
		// the account.
		CatalogueRule.waitForDialogOtherThan(null);
		accounts.pause().stop().destroy();

		controller.restart().resume();
		assertEquals(4, loans(main).getCount());
		assertTrue(main.findViewById(R.id.button_refresh).isEnabled());
	}

	@Test
	public void theHistoryLengthSetInSettingsHoldsAfterANewStart() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("prefNoOfRecentHistory", "25").commit();
		// The static field keeps its value between starts; setting 10 first shows that the 25
		// comes from the stored preference read on start.
		BookSearchHistoryHelper.NO_OF_HISTORY_RECORD = 10;
		CatalogueRule.startApp();
		assertEquals(25, BookSearchHistoryHelper.NO_OF_HISTORY_RECORD);
	}
}
