/*
 * Robolectric tests of LibraryIntentService's check against the catalogue served by CatalogueRule.
 * Each test stores an account, sets the preferences it needs, starts the service with forceUpdate
 * and waits, because the check finishes after startCommand returns. Results are read from posted
 * notifications, from the widget view the service last built and from the next scheduled alarm.
 */
package com.telsavia;

import static com.telsavia.CatalogueRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.telsavia.service.LibraryIntentService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** J14: the background check refreshes the lists, notifies, auto-renews and sets its next alarm. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {

	@Rule
	public CatalogueRule catalogue = new CatalogueRule();

	static LibraryIntentService runCheck(Intent intent) {
		// Calling create and then startCommand with flags 0 and start id 1 drives the service as
		// the platform would; the instance is returned so the test can read its state.
		return Robolectric.buildService(LibraryIntentService.class, intent).create().startCommand(0, 1).get();
	}

	/** A line of the widget as the check last drew it. */
	private static String widgetLine(LibraryIntentService check, int id) {
		// Reads the service's private view field by reflection, then inflates the RemoteViews into
		// a new FrameLayout to read one text view.
		RemoteViews drawn = ReflectionHelpers.getField(check, "view");
		return ((TextView) drawn.apply(check, new FrameLayout(check)).findViewById(id)).getText().toString();
	}

	static Map<Integer, String> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Map<Integer, String> shown = new HashMap<Integer, String>();
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Each entry maps the notification's list index to "title | text".
			shown.put(shadowOf(manager).getAllNotifications().indexOf(notification), notification.extras.getString(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		return shown;
	}

	@Test
	public void staleDataIsRefreshedAndNotifiedAndTheNextCheckScheduled() {
		Context context = RuntimeEnvironment.getApplication();
		LoansTest.storeAccount("A1234567", "secret1", "Mum");
		// With expireDay 3, loans due within three days count as due soon, as the first expected
		// title shows.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("expireDay", "3").putBoolean("prefEnableCheck", true).commit();
		LibraryIntentService check = runCheck(new Intent(context, LibraryIntentService.class).putExtra("fromActivity", true).putExtra("forceUpdate", true));
		// Four notifications are expected: due soon, overdue, ready for pickup and not renewable
		// again.
		waitFor(() -> notifications().size() == 4);

		String all = notifications().values().toString();
		assertTrue(all, all.contains("Due within 3 days | Java 程式設計入門,"));
		assertTrue(all, all.contains("Overdue:Hong Kong History, | Overdue,Due date:"));
		assertTrue(all, all.contains("Ready for pickup:Learning Android, | : reservation ready"));
		assertTrue(all, all.contains("Cannot be renewed again | The Hobbit"));
		// Waits until the widget's reservation line starts with Ready, then checks the whole line.
		waitFor(() -> widgetLine(check, R.id.textReservedBookContent).startsWith("Ready"));
		assertEquals("Ready for pickup:Learning Android,", widgetLine(check, R.id.textReservedBookContent));
		// The test ends once an alarm is set for the next check.
		waitFor(() -> shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
	}

	@Test
	public void loanDueTodayIsRenewedWhenAutoRenewIsOn() {
		Context context = RuntimeEnvironment.getApplication();
		LoansTest.storeAccount("C2468024", "secret3", "Kid");
		// prefAutoRenew makes the check renew this account's loan, after which only a Renewed
		// notification is expected.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefAutoRenew", true).putBoolean("prefEnableCheck", true).commit();
		runCheck(new Intent(context, LibraryIntentService.class).putExtra("fromActivity", true).putExtra("forceUpdate", true));
		waitFor(() -> notifications().values().toString().contains("Renewed"));
		// The whole map must be this single entry: the title Renewed and a body with the nickname
		// and the renewal count.
		assertEquals("[Renewed | Kid : 已續借 1 項 ]", notifications().values().toString());
	}

	@Test
	public void notificationsAreInTheChosenLanguage() {
		Context context = RuntimeEnvironment.getApplication();
		LoansTest.storeAccount("C2468024", "secret3", "Kid");
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefAutoRenew", true).putBoolean("prefEnableCheck", true)
				.putString("language", "zh").commit();
		runCheck(new Intent(context, LibraryIntentService.class).putExtra("fromActivity", true).putExtra("forceUpdate", true));
		waitFor(() -> notifications().size() == 1);
		assertEquals("[已續借 | Kid : 已續借 1 項 ]", notifications().values().toString());
	}
}
