/*
 * Checks that loan due dates are written as events into the calendar chosen in the settings, and
 * how renewals move those events. Setup adds a com.google account and registers
 * CalendarProviderStandIn under the calendar authority. This lets the settings screen offer a
 * calendar and lets the tests read events back. events() collects every event into a map keyed by
 * day. The tests compare that map with dates computed from today. renew() and reloadShowing() step
 * through the confirm dialog, the catalogue's reply and the list reload that follows.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.waitFor;
import static com.telsavia.CatalogueRule.waitForDialogOtherThan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.CheckBoxPreference;
import android.provider.CalendarContract;

import calendar.CalendarProviderStandIn;

import com.telsavia.components.SectionListView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** J17 and J12's calendar choice: due dates kept as events in the calendar the user picked. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	@Before
	public void deviceHasAGoogleCalendar() {
		Context context = RuntimeEnvironment.getApplication();
		// The settings screen lists a calendar only once an account of this type is on the device.
		shadowOf(AccountManager.get(context)).addAccount(new Account("reader@example.com", "com.google"));
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
	}

	/** Event descriptions by their day. */
	private static Map<String, String> events(Context context) {
		// A later event on the same day overwrites an earlier one in the map, so each day keeps
		// one description.
		Map<String, String> events = new HashMap<String, String>();
		Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { CalendarContract.Events.DTSTART, CalendarContract.Events.DESCRIPTION }, null, null, null);
		while (cursor.moveToNext()) {
			// DTSTART is in epoch milliseconds, and formatting it in the default zone gives the
			// day key. For example, a loan due three days from today yields the same string as
			// LocalDate.now().plusDays(3).toString().
			events.put(new SimpleDateFormat("yyyy-MM-dd").format(cursor.getLong(0)), cursor.getString(1));
		}
		return events;
	}

	@Test
	public void settingsListTheCalendarAndDueDatesBecomeEvents() {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		ListPreference calendars = (ListPreference) settings.findPreference("calendarCat");
		// The provider's only calendar is the first entry, with value "1".
		assertEquals("Library", calendars.getEntries()[0]);
		assertEquals("1", calendars.getEntryValues()[0]);
		((CheckBoxPreference) settings.findPreference("prefEnableCalendar")).setChecked(true);
		((CheckBoxPreference) settings.findPreference("prefEnableDeleteCalendarEvent")).setChecked(true);
		// Ticking the two boxes must leave the chosen calendar on entry "1", which is the one
		// events are written to.
		assertEquals("1", calendars.getValue());

		LoansTest.storeAccount("A1234567", "secret1", "Mum");
		LibraryTabWidget main = CatalogueRule.startApp();
		SectionListView list = (SectionListView) main.findViewById(R.id.section_list_view);
		// The list fills only after background loading, so the looper is pumped until rows exist.
		waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
		String dueSoon = LocalDate.now().plusDays(3).toString();
		// The account's three loans have three distinct due dates, so three events are expected.
		assertEquals(3, events(main).size());
		// The event description marks the title with a leading asterisk.
		assertTrue(events(main).get(dueSoon).contains("*Java 程式設計入門"));

		// The first dialog asks for confirmation, and the next one is the catalogue's reply.
		// Pressing OK on the reply reloads the loans.
		list.setItemChecked(LoansTest.positionOf(list, "Java 程式設計入門"), true);
		main.findViewById(R.id.button_renew_selected).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialogOtherThan(question);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting is turned on, so the event on the old due date is removed during the reload.
		// waitFor polls because this happens in background work.
		waitFor(() -> events(main).get(dueSoon) == null);
		Map<String, String> after = events(main);
		assertEquals(null, after.get(dueSoon));
		// Renewal moves the due date from 3 to 17 days ahead, and a fresh event appears on that
		// day.
		assertTrue(after.get(LocalDate.now().plusDays(17).toString()).contains("*Java 程式設計入門"));
	}

	/** Renews the loan and returns once the catalogue's reply is shown; OK on it reloads the list. */
	private static AlertDialog renew(LibraryTabWidget main, SectionListView list, String title) {
		// Earlier checked rows are cleared first so that only the named loan is renewed.
		list.clearChoices();
		list.setItemChecked(LoansTest.positionOf(list, title), true);
		main.findViewById(R.id.button_renew_selected).performClick();
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialogOtherThan(question);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void reloadShowing(AlertDialog reply, SectionListView list, String returnDate) {
		reply.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row showing the new return date proves that the reload triggered by OK has finished.
		waitFor(() -> list.getItemAtPosition(LoansTest.positionOf(list, "Java 程式設計入門")).toString().contains(returnDate));
	}

	@Test
	public void aDateNoLongerDueGetsNoEventAndKeepsItsEventWhileDeletingIsOff() {
		LoansTest.storeAccount("A1234567", "secret1", "Mum");
		LibraryTabWidget main = CatalogueRule.startApp();
		SectionListView list = (SectionListView) main.findViewById(R.id.section_list_view);
		waitFor(() -> list.getAdapter() != null && list.getCount() > 0);

		AlertDialog reply = renew(main, list, "Java 程式設計入門");
		// The calendar is enabled only after the reply is shown but before OK. The events
		// therefore come from the reload, not the first load, and deleting stays off.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("prefEnableCalendar", true).putString("calendarCat", "1").commit();
		String renewed = LocalDate.now().plusDays(17).toString();
		reloadShowing(reply, list, renewed);
		// The old due date gets no event, because the calendar was off during the first load and
		// that date is no longer due after the renewal.
		assertEquals(null, events(main).get(LocalDate.now().plusDays(3).toString()));
		assertTrue(events(main).get(renewed).contains("*Java 程式設計入門"));

		// A second renewal moves the due date to 31 days ahead. With deleting off, the event 17
		// days ahead must remain.
		reloadShowing(renew(main, list, "Java 程式設計入門"), list, LocalDate.now().plusDays(31).toString());
		assertTrue(events(main).get(renewed).contains("*Java 程式設計入門"));
	}
}
