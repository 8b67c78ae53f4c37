/*
 * Keeps one library due-date event per day in a user-chosen Google calendar through the platform
 * calendar provider. getCategory lists calendars the user owns, for a picker, as parallel arrays
 * of display names and ids. createOrUpdateOrDeleteEvent parses a yyyy-MM-dd date and reads the
 * preferences. It then asks queryEvent for an existing event that day whose title matches
 * reminderHeader, and inserts a new event with reminders, rewrites its description, or deletes it.
 * Each step has an Ice Cream Sandwich path using CalendarContract URIs and an older path using the
 * raw content URIs chosen in the static block. The three event-writing methods are synchronized,
 * so calls on one instance never interleave.
 */
package com.telsavia.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.util.Log;

import com.telsavia.Preferences;
import com.telsavia.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class CalendarService {

	Context context;

	/**
	 * The PROJECTION_*_INDEX constants read this array by position, so the column order here and
	 * in EVENT_PROJECTION_OLD must stay 0 to 3 as marked.
	 */
	final String EVENT_PROJECTION[] = new String[] {
			CalendarContract.Calendars._ID, // 0
			CalendarContract.Calendars.ACCOUNT_NAME, // 1
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 2
			CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL // 3
	};

	// Column names of the pre-ICS calendar provider
	final String EVENT_PROJECTION_OLD[] = new String[] {
			"_id", // 0
			"name", // 1
			"displayname", // 2
			"access_level" // 3
	};

	final int PROJECTION_ID_INDEX = 0;
	final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
	final int PROJECTION_DISPLAY_NAME_INDEX = 2;
	final int PROJECTION_ACCESS_LEVEL = 3;

	/**
	 * getCategory keeps only calendars whose access level equals this owner level, so calendars
	 * the user can only read or edit are not offered.
	 */
	static final long CALENDAR_ACCESS_LEVEL_ALL = CalendarContract.Calendars.CAL_ACCESS_OWNER;

	/**
	 * These three URIs are set once in the static block and used only by the pre-Ice Cream
	 * Sandwich paths.
	 */
	private static String calanderURL = "";

	private static String calanderEventURL = "";

	private static String calanderRemiderURL = "";

	/**
	 * Read by position through EVENTS_TITLE and EVENTS_ID; on older systems queryEvent uses
	 * EVENT_DETAILS_OLD, which has the same order.
	 */
	private static final String[] EVENT_DETAILS = new String[] {
			CalendarContract.Events.TITLE, // 0
			CalendarContract.Events.DESCRIPTION, // 1
			CalendarContract.Events._ID // 2
	};

	private static final String[] EVENT_DETAILS_OLD = new String[] {
			"title", // 0
			"description", // 1
			"_id" // 2
	};

	final int EVENTS_TITLE = 0;
	final int EVENTS_DESCRIPTION = 1;
	final int EVENTS_ID = 2;

	static {

		// Froyo and later use the com.android.calendar authority, and earlier systems use the
		// calendar authority.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {

			calanderURL = "content://com.android.calendar/calendars";

			calanderEventURL = "content://com.android.calendar/events";

			calanderRemiderURL = "content://com.android.calendar/reminders";

		} else {

			calanderURL = "content://calendar/calendars";

			calanderEventURL = "content://calendar/events";

			calanderRemiderURL = "content://calendar/reminders";

		}
	}

	final static String LOG_TAG = "CalendarService";

	/**
	 * queryEvent treats an event as this app's only if its trimmed title equals one of these three
	 * strings. An event inserted with a calendar_title outside this list is never found again, so
	 * each later update inserts another event.
	 */
	final static String[] reminderHeader = { "Library Assistant Reminder",
			"图书馆助理提醒","圖書館助理提醒" };

	public CalendarService(Context context) {
		this.context = context;
	}

	/**
	 * An empty account list is turned into null, so callers only need a null check.
	 */
	public Account[] getAccounts() {
		AccountManager manager = (AccountManager) context
				.getSystemService(Context.ACCOUNT_SERVICE);
		Account[] accounts = manager.getAccountsByType("com.google"); // Gmail

		if (accounts != null && accounts.length <= 0)
			accounts = null;

		return accounts;

	}

	/**
	 * Returns key 0 holding display names and key 1 holding calendar ids as strings, in the same
	 * order. For example, one owned calendar "Personal" with id 3 gives {0: ["Personal"], 1:
	 * ["3"]}. With no Google account the map is empty, and get(0) returns null.
	 */
	public HashMap<Integer, CharSequence[]> getCategory() {
		HashMap<Integer, CharSequence[]> map = new HashMap<Integer, CharSequence[]>();
		List<String> name = new ArrayList<String>();
		List<String> value = new ArrayList<String>();

		Account[] accounts = getAccounts();

		if (accounts != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                ContentResolver cr = context.getContentResolver();
                // Run query
                Cursor cur = null;
                Uri uri = CalendarContract.Calendars.CONTENT_URI;

                // Matches on account type, so owned calendars of every Google account on the
                // device are listed.
                String selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE
                        + " = ?))";
                String[] selectionArgs = new String[] { "com.google" };

                // Submit the query and get a Cursor object back.
                cur = cr.query(uri, EVENT_PROJECTION, selection, selectionArgs,
                        null);

                // Use the cursor to step through the returned records
                while (cur.moveToNext()) {
                    long calID = 0;
                    String displayName = null;
                    String accountName = null;

                    // Get the field values
                    calID = cur.getLong(PROJECTION_ID_INDEX);
                    displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                    accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);

                    long access = cur.getLong(PROJECTION_ACCESS_LEVEL);
                    // A name and its id are added together, so index i of one list always belongs
                    // to index i of the other.
                    if (access == CALENDAR_ACCESS_LEVEL_ALL) {
                        name.add(displayName);
                        value.add(String.valueOf(calID));
                    }
                }
                cur.close();

                CharSequence[] nameConverted = name.toArray(new CharSequence[name
                        .size()]);
                CharSequence[] valueConverted = value.toArray(new CharSequence[value
                        .size()]);

                map.put(0, nameConverted);
                map.put(1, valueConverted);
                return map;
            }
            else{
                // Fetching calendars from Google account
                ContentResolver cr = context.getContentResolver();
                // Run query
                Cursor cur = null;
                Uri uri = Uri.parse(calanderURL);

                String where = "((" + "name" + " = ?) )";
                // The older provider is filtered by the first Google account's name, so calendars
                // of any other account are not listed.
                String[] selectionArgs = new String[] {accounts[0].name};

                // Submit the query and get a Cursor object back.
                cur = cr.query(uri, EVENT_PROJECTION_OLD, where, selectionArgs,
                        null);

                // Use the cursor to step through the returned records
                while (cur.moveToNext()) {
                    long calID = 0;
                    String displayName = null;
                    String accountName = null;

                    // Get the field values
                    calID = cur.getLong(PROJECTION_ID_INDEX);
                    displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
                    accountName = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);

                    long access = cur.getLong(PROJECTION_ACCESS_LEVEL);
                    if (access == CALENDAR_ACCESS_LEVEL_ALL) {
                        name.add(displayName);
                        value.add(String.valueOf(calID));
                    }
                }
                cur.close();

                CharSequence[] nameConverted = name.toArray(new CharSequence[name
                        .size()]);
                CharSequence[] valueConverted = value.toArray(new CharSequence[value
                        .size()]);

                map.put(0, nameConverted);
                map.put(1, valueConverted);
                return map;

            }

		}
		return map;

	}

	public synchronized void createOrUpdateEvent(String returnDate, String content) {
		createOrUpdateOrDeleteEvent(returnDate,content,false);
	}

	public synchronized void deleteEvent(String returnDate) {
		createOrUpdateOrDeleteEvent(returnDate,null,true);
	}

	/**
	 * Works in this order. When an event is found, a delete request removes it only if the delete
	 * preference is on, and any other request rewrites its description. When no event is found, a
	 * non-delete request inserts one and a delete request does nothing. Nothing runs unless the
	 * calendar preference is on and a calendar id above 0 is stored.
	 */
	public synchronized void createOrUpdateOrDeleteEvent(String returnDate,
			String content, boolean isDeleteEvent) {
		// Parsing gives midnight of that day in the device's time zone; a string not in this form
		// throws ParseException and nothing is written.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		try {
			Date returndate = dateFormat.parse(returnDate);
			boolean isEnableCalendar = settings.getBoolean(Preferences.PREFS_ENABLE_CALENDAR,
					false);
			boolean isEnableDeleteCalendarEvent = settings.getBoolean(
					"prefEnableDeleteCalendarEvent", false);
			// The default "-1" fails the calID > 0 test below, so no calendar chosen means no
			// calendar access. A non-numeric value throws NumberFormatException, which the final
			// catch swallows.
			long calID = Long.valueOf(settings.getString("calendarCat", "-1"));

			// Reminder lead times in minutes; a value of 0 or below skips that kind of reminder.
			int reminderPopupTime = Integer.valueOf(settings.getString(
					"prefReminderPopup", "-1"));
			int reminderEmailTime = Integer.valueOf(settings.getString(
					"prefReminderEmail", "-1"));
			int reminderSMSTime = Integer.valueOf(settings.getString(
					"prefReminderSMS", "-1"));

			Resources res = context.getResources();
			String calendarTitle = res.getString(R.string.calendar_title);
			String calendarContent = res.getString(R.string.calendar_content);

			if (isEnableCalendar && calID > 0) {

				// The search window runs from 00:00:00 to 23:59:59 of the parsed day. On a day
				// without a clock change, endMillis is startMillis plus 86399000.
				Calendar beginTime = Calendar.getInstance();
				beginTime.setTime(returndate);
				long startMillis = beginTime.getTimeInMillis();

				Calendar endTime = Calendar.getInstance();
				// These deprecated setters change returndate itself, and the branch below reuses
				// the same object to move the start to 10:00.
				returndate.setHours(23);
				returndate.setMinutes(59);
				returndate.setSeconds(59);
				endTime.setTime(returndate);
				long endMillis = endTime.getTimeInMillis();

				// Null means no event with a reminder title lies wholly inside the window in the
				// chosen calendar.
				Long currentEventID = this.queryEvent(startMillis, endMillis,
						calID);

				if (currentEventID == null && !isDeleteEvent)// new create a calendar event
				{

					// Only the start moves to 10:00, and the end stays at 23:59:59. The new event
					// still lies inside the window, so a later queryEvent for that day finds it.
					returndate.setHours(10);
					beginTime.setTime(returndate);
					startMillis = beginTime.getTimeInMillis();
					ContentResolver cr = context.getContentResolver();

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

						ContentValues values = new ContentValues();
						values.put(CalendarContract.Events.DTSTART, startMillis);
						values.put(CalendarContract.Events.DTEND, endMillis);
						values.put(CalendarContract.Events.ALL_DAY, true);
						values.put(CalendarContract.Events.TITLE, calendarTitle);
						values.put(CalendarContract.Events.DESCRIPTION,
								calendarContent + content);
						values.put(CalendarContract.Events.CALENDAR_ID, calID);
						values.put(CalendarContract.Events.EVENT_TIMEZONE,
								TimeZone.getDefault().getID());

						Uri uri = cr.insert(CalendarContract.Events.CONTENT_URI,
								values);

						// The provider returns the new row's URI, and its last path segment is the
						// event id that the reminder rows point to.
						long eventID = Long
								.parseLong(uri.getLastPathSegment());

						// One ContentValues is reused, and each branch overwrites METHOD and
						// MINUTES before inserting. Each enabled method therefore adds its own
						// reminder row for the same event.
						ContentValues reminders = new ContentValues();
						reminders.put(CalendarContract.Reminders.EVENT_ID,
								eventID);
						// Add reminder
						if (reminderPopupTime > 0) {
							reminders
									.put(CalendarContract.Reminders.METHOD,
											CalendarContract.Reminders.METHOD_ALERT);
							reminders.put(CalendarContract.Reminders.MINUTES,
									reminderPopupTime);
							cr.insert(CalendarContract.Reminders.CONTENT_URI,
									reminders);
						}
						if (reminderEmailTime > 0) {
							reminders
									.put(CalendarContract.Reminders.METHOD,
											CalendarContract.Reminders.METHOD_EMAIL);
							reminders.put(CalendarContract.Reminders.MINUTES,
									reminderEmailTime);
							cr.insert(CalendarContract.Reminders.CONTENT_URI,
									reminders);
						}

						if (reminderSMSTime > 0) {
							reminders
									.put(CalendarContract.Reminders.METHOD,
											CalendarContract.Reminders.METHOD_SMS);
							reminders.put(CalendarContract.Reminders.MINUTES,
									reminderSMSTime);
							cr.insert(CalendarContract.Reminders.CONTENT_URI,
									reminders);
						}

					} else {

						// Uses the CalendarContract column names with the raw event URI. ALL_DAY
						// is stored as 1, and HAS_ALARM is set so the reminders below take effect.
						ContentValues cv = new ContentValues();
						cv.put(CalendarContract.Events.DTSTART, startMillis);
						cv.put(CalendarContract.Events.DTEND, endMillis);
						cv.put(CalendarContract.Events.ALL_DAY, 1);
						cv.put(CalendarContract.Events.TITLE, calendarTitle);
						cv.put(CalendarContract.Events.DESCRIPTION, calendarContent + content);
						cv.put(CalendarContract.Events.CALENDAR_ID, calID);

						cv.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault()
								.getID());
						// Reminder should have personal alarms
						cv.put(CalendarContract.Events.HAS_ALARM, 1);

						Uri newEvent = cr.insert(Uri.parse(calanderEventURL), cv);
						long eventID = Long.parseLong(newEvent
								.getLastPathSegment());

						// Cleared so that the reminder rows carry only reminder columns, not the
						// event columns put above.
						cv.clear();
						cv.put(CalendarContract.Reminders.EVENT_ID, eventID);
						// The alert method is set before the popup check; the email and SMS
						// branches overwrite it with their own method.
						cv.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
						// Add reminder
						if (reminderPopupTime > 0) {

							cv.put(CalendarContract.Reminders.MINUTES, reminderPopupTime);
							cr.insert(Uri.parse(calanderRemiderURL), cv);

						}
						if (reminderEmailTime > 0) {
							cv.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_EMAIL);
							cv.put(CalendarContract.Reminders.MINUTES, reminderEmailTime);
							cr.insert(Uri.parse(calanderRemiderURL), cv);
						}

						if (reminderSMSTime > 0) {
							cv.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_SMS);
							cv.put(CalendarContract.Reminders.MINUTES, reminderSMSTime);
							cr.insert(Uri.parse(calanderRemiderURL), cv);
						}

					}

				} else if (currentEventID != null) // delete or update current calendar event
				{

					ContentResolver cr = context.getContentResolver();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// Appending the id targets that single event row, so delete and update
						// need no selection.
						Uri updateUri = ContentUris.withAppendedId(
								CalendarContract.Events.CONTENT_URI, currentEventID);

						// Deletion needs both the request and the preference. A delete request with
						// the preference off leaves the event as it is; otherwise the description
						// is rewritten.
						if (isDeleteEvent && isEnableDeleteCalendarEvent) {
							int rows = cr.delete(updateUri, null, null);
							Log.d(LOG_TAG, rows + " row(s) deleted:" + returnDate);
						} else if (!isDeleteEvent) {
							ContentValues values = new ContentValues();
							values.put(CalendarContract.Events.DESCRIPTION,
									calendarContent + content);
							int rows = cr.update(updateUri, values, null, null);
							Log.d(LOG_TAG, rows + " row(s) updated:" + content);
						}
					} else {

						// Same decision as the Ice Cream Sandwich branch, on the raw event URI.
						Uri updateUri = ContentUris.withAppendedId(
								Uri.parse(calanderEventURL), currentEventID);

						if (isDeleteEvent && isEnableDeleteCalendarEvent) {
							int rows = cr.delete(updateUri, null, null);
							Log.d(LOG_TAG, rows + " row(s) deleted:" + returnDate);
						} else if (!isDeleteEvent) {
							ContentValues values = new ContentValues();
							values.put(CalendarContract.Events.DESCRIPTION, calendarContent
									+ content);
							int rows = cr.update(updateUri, values, null, null);
							Log.d(LOG_TAG, rows + " row(s) updated:" + content);
						}
					}

				}
			}

		} catch (ParseException e) {

			// A bad date string is logged here; no calendar change has been made at this point.
			Log.d(LOG_TAG, "Return date error!");
			e.printStackTrace();
		} catch (Exception e) {
		    e.printStackTrace();
        }

	}

	/**
	 * Returns the id of a matching event in the given calendar whose start and end both fall in
	 * [startMillis, endMillis]. The inner break ends only the header loop and every row is still
	 * read, so with several matches the last row in cursor order wins. The result is null when
	 * nothing matches.
	 */
	public Long queryEvent(long startMillis, long endMillis, long calendarID) {
		ContentResolver cr = context.getContentResolver();
		Long reminderID = null;

		try {
			String strStartMillis = Long.toString(startMillis);
			String strEndMillis = Long.toString(endMillis);

			Cursor cur = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

				// On newer systems the match also requires the event's account type to be Google.
				String selection = "((" + CalendarContract.Calendars.ACCOUNT_TYPE
						+ " = ?) AND (" + CalendarContract.Events.DTSTART
						+ ">=? ) AND (" + CalendarContract.Events.DTEND
						+ "<=?) AND (" + CalendarContract.Events.CALENDAR_ID + "=?))";

				getAccounts();

				String[] selectionArgs = new String[] { "com.google",
						strStartMillis, strEndMillis, String.valueOf(calendarID) };

				cur = cr.query(CalendarContract.Events.CONTENT_URI,
						EVENT_DETAILS, selection, selectionArgs, null);

			} else {

				// Eclair MR1 and earlier name the calendar column "Calendars._id" in this query,
				// and later older systems use calendar_id.
				String selection = Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1 ? "((" + "dtstart"
						+ ">=? )  AND (" + "dtend" + " <=?)" + " AND ("
						+ "Calendars._id" + "=?" + "))" : "((" + "dtstart"
						+ ">=? )  AND (" + "dtend" + " <=?)" + " AND ("
						+ CalendarContract.Events.CALENDAR_ID + "=?" + "))";

				String[] selectionArgs = new String[] { strStartMillis,
						strEndMillis, String.valueOf(calendarID) };
                Uri uri = Uri.parse(calanderEventURL);
                cur = cr.query(uri, EVENT_DETAILS_OLD, selection,
								selectionArgs, null);
			}

			// Find an event whose title is one of the reminder headers
			while (cur.moveToNext()) {
				// Titles are trimmed before comparing, so leading or trailing spaces still match,
				// but case and inner spacing must be exact.
				String title = cur.getString(EVENTS_TITLE);
				for (int i = 0; i < reminderHeader.length; i++)
					if (title != null && title.trim().equals(reminderHeader[i])) {
						reminderID = cur.getLong(EVENTS_ID);
						break;
					}
				System.out.println(cur.getString(EVENTS_TITLE));
			}
			cur.close();
			return reminderID;

		} catch (Exception e) {
			Log.d(LOG_TAG, "Parse date time error on queryEvent");
		}
		return reminderID;
	}

}
