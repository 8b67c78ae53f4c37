/*
 * Refreshes a library account's borrowed and reserved books in the background, raises
 * notifications about books due soon, due today, overdue, waiting for pickup or no longer
 * renewable, can auto-renew books due today, and redraws the home-screen widget. onStartCommand
 * copies the "fromActivity" and "forceUpdate" extras into fields, then onHandleIntent either shows
 * a pushed message or runs handleStart. handleStart prepares helpers, widget views and locale and
 * decides whether cached data is stale, then calls checkBookExpiry. That call fills bookList and
 * the widget* fields, and on success buildUpdate renders them into the widget; either way an alarm
 * queues the next run. The get/set client methods keep per-user values in an in-memory map keyed
 * by user id plus a fixed suffix.
 */
package com.telsavia.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.telsavia.LibraryTabWidget;
import com.telsavia.Preferences;
import com.telsavia.PushPopActivity;
import com.telsavia.R;
import com.telsavia.bean.BookBean;
import com.telsavia.connections.HttpsService;
import com.telsavia.db.AccountHelper;
import com.telsavia.db.BookHelper;
import com.telsavia.db.NotificationHelper;
import com.telsavia.util.Utils;
import com.telsavia.widget.LibraryWidget;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Instance fields carry state between the steps of one run (handleStart, checkBookExpiry,
 * buildUpdate, the notification builders), and some of it outlives a run because the same service
 * instance may handle several queued intents.
 */
public class LibraryIntentService extends IntentService
{
	/**
	 * Static, created on first use in handleStart and then reused by every later run and instance
	 * in the same process.
	 */
	private static Preferences preferences = null;
	/**
	 * Intents with this action carry a "MessageContent" extra and are shown as a pushed message
	 * instead of starting a book refresh.
	 */
	public static final String SHOWMESSAGE_ACTION = "com.telsavia.service.SHOWUPDATES";

	/**
	 * Set by buildUpdate to the cached data's timestamp, or to the current time after a forced
	 * refresh; shown on the widget as the last update.
	 */
	static Date lastUpdateDT = null; // last user update date
	Date todayDate = null;
	HttpsService service;

	/**
	 * When false, checkBookExpiry ignores the "notify once" preference, so a forced refresh may
	 * repeat notifications already shown today.
	 */
	boolean fromActivity = false;
	/**
	 * Reset for every pushed message and set only when the message has at least four parts; the
	 * fourth part is then shown in PushPopActivity.
	 */
	boolean showPushPopup = false;
	/**
	 * True means skip the cached database rows and fetch from the network, and lets notifications
	 * repeat on the same day; handleStart may set or clear it.
	 */
	boolean forceUpdate = false;

	/**
	 * Widget text budget per book line; longer names are cut and end in "..." (see buildUpdate).
	 */
	static final int WIDGET_TEXT_MAX_LENGTH = 15;

	static final int MSG_UPDATE_LIST = 2000;
	static final String NOTIFICATION_REFRESH = "REFRESH";
	static final String NOTIFICATION_TYPE_EXPIRE = "EXPIRE";
	static final String NOTIFICATION_TYPE_RENEW = "RENEW";
	static final String NOTIFICATION_TYPE_AUTORENEW = "AUTORENEW";
	static final String NOTIFICATION_TYPE_OVERDUE = "OVERDUE";
	static final String NOTIFICATION_TYPE_RESERVE = "RESERVE";
	static final String NOTIFICATION_TYPE_UPDATES = "UPDATES";
	static final String NOTIFICATION_TYPE_AUTORENEWFAILED = "AUTORENEWFAILED";
	static final String NOTIFICATION_TYPE_WARNING = "WARNING";
	/**
	 * Number of book titles listed in an inbox-style notification; when more books match, the
	 * summary shows "+" and the total count.
	 */
	static final int NOTIFICAITON_SHOW_NO_OF_ITEM = 3;

	/**
	 * Book names are cut at the first "/" and then at the first "=" so only the leading title is
	 * shown, e.g. "Java Basics/Smith" becomes "Java Basics".
	 */
	static final String BOOKNAME_SEPARATOR_1 = "/";
	static final String BOOKNAME_SEPARATOR_2 = "=";
	/**
	 * Set by checkBookExpiry when the borrowed or reserved list is empty; buildUpdate reads them
	 * to pick the "no book" placeholder texts.
	 */
	boolean noBorrowedRecord = false;
	boolean noReservedRecord = false;

	/**
	 * Borrowed books whose return date parsed, each with daysToExpire filled in; rebuilt by
	 * checkBookExpiry, then read by the inbox notifications and by buildUpdate.
	 */
	ArrayList<BookBean> bookList = new ArrayList<BookBean>();
	NotificationHelper helper;
	BookHelper bookHelper;
	AccountHelper accountHelper;

	AppWidgetManager manager;
	ComponentName thisWidget;
	private NotificationManager nm;
	PendingIntent pIntent;
	Notification notification;
	String checkPeriod;

	// Widget
	RemoteViews view;
	/**
	 * Reserve count as text; stays null when there is no reserve data, which makes buildUpdate
	 * hide the reserve line.
	 */
	String widgetReserveText = null;
	/**
	 * Widget reserve state, reset at the start of each checkBookExpiry and filled from the reserve
	 * list; names are joined with no separator.
	 */
	String widgetPickupText = null;
	int widgetPickupNo = 0;
	/**
	 * Holds the reserve notification text only when that notification was raised in this run;
	 * buildUpdate then shows it in place of the reserve summary.
	 */
	String widgetReserveNotification = null;
	String widgetReservedBookName = "";
	String widgetPickupBookName = "";
	
	/**
	 * Timestamp of the cached data: first read from preferences in handleStart, then overwritten
	 * from the stored rows in checkBookExpiry; buildUpdate shows it when no forced refresh ran.
	 */
	Calendar dbLastUpdateDate = Calendar.getInstance();

	/**
	 * If the third part of a pushed message contains either substring anywhere, that part becomes
	 * the notification's tap target.
	 */
	final String[] PUSH_NOTIFY_PREFIX = { "market://", "http" };

	/**
	 * Short language code derived from the chosen locale in handleStart: "tc", "sc" or, for
	 * anything else, "en".
	 */
	String currentLanguage = null;

	static final String RENEWAL_EXCEED_ENG = "EXCEEDED";
	static final String RENEWAL_EXCEED_CHS = "已到达";
	static final String RENEWAL_EXCEED_CHT = "已到達";

    /**
     * Checkbox error texts that each count as "renewal limit reached"; a book due later with one
     * of these goes into the cannot-renew warning.
     */
    private static final String RENEWAL_LIMIT_REACHED_EN = "Renewal limit reached";
    private static final String RENEWAL_LIMIT_REACHED_SC = "续借次数已达上限";
    private static final String RENEWAL_LIMIT_REACHED_TW = "續借次數已達上限";

    /**
     * Tag used by every Log call in this class.
     */
    private static final String LOG_TAG = "Library Assistant Service";

	// Notification Configuration
	private static final String MESSAGE_SEPARATOR = "::";

	/**
	 * Values of the "language" preference; handleStart maps each to a Locale and leaves the device
	 * locale for any other value.
	 */
	public static final String PREF_LANGUAGE_DEFAULT = "default";
	public static final String PREF_LANGUAGE_TRADITIONAL_CHINESE = "zh";
	public static final String PREF_LANGUAGE_SIMPLIFIEID_CHINESE = "cn";
	public static final String PREF_LANGUAGE_ENGLISH = "en";

	/**
	 * Suffixes appended to a user id to form keys in clientCookies, so one map holds three values
	 * per user, e.g. user "u1" has its cookie under "u1COOKIE".
	 */
	private static final String CLIENT_COOKIE = "COOKIE";
	private static final String CLIENT_RENEW_LINK = "RENEWLINK";
	private static final String CLIENT_RESERVE_CANCEL_LINK = "CANCELRESERVELINK";

	// Renewal count from which a book can no longer be renewed
	private static final int MAX_RENEWAL_TIME = 5;

	// Create the Map for storage temporary user cookie
	private HashMap<String, Object> clientCookies = new HashMap<String, Object>();

	/**
	 * Used by buildUpdate to print the widget's last-update time; checkBookExpiry declares local
	 * sdf and sdf2 that hide these two fields inside that method.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM HH:mm");
	SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-DD HH24:mm:ss");
	/**
	 * Format of timestamps kept in preferences and in stored book rows; parsed in handleStart and
	 * checkBookExpiry.
	 */
	SimpleDateFormat sdfDBDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * IntentService uses the given name for its worker thread.
	 */
	public LibraryIntentService()
	{
		super(LibraryIntentService.class.getSimpleName());
	}

	/**
	 * This function should return current cookie info for the client
	 */
	public Map<String, String> getClientCookie(final String userId)
	{
		// Unchecked cast of whatever setClientCookie stored; returns null when nothing or an empty
		// string is stored.
		return (Map<String, String>) getClientObject(userId + CLIENT_COOKIE);
	}
	
	/**
	 * This function should return current renew link info for the client
	 */
	public String getClientRenewLink(final String userId)
	{
		return (String) getClientObject(userId + CLIENT_RENEW_LINK);
	}
	
	/**
	 * This function should return current Cancel reserve link info for the client
	 */
	public String getClientReserveCancelLink(final String userId)
	{
		return (String) getClientObject(userId + CLIENT_RESERVE_CANCEL_LINK);
	}

	/**
	 * Maps both a missing entry and an empty string to null, so every getter only has to test for
	 * null.
	 */
	private Object getClientObject(final String key)
	{
		Object result = clientCookies.get(key);
		if(result == null || "".equals(result))
        {
			result = null;
        }
		
		return result;
	}

	/**
	 * This function allows storing current cookie info for the client
	 */
	public void setClientCookie(final String userId,final Map<String, String> cookie)
	{
		setClientLink(userId + CLIENT_COOKIE, cookie);
	}
	
	/**
	 * This function allows storing current renew link info for the client
	 */
	public void setClientRenewLink(final String userId,final String link)
	{
		setClientLink(userId + CLIENT_RENEW_LINK, link);
	}
	
	/**
	 * This function allows storing current Cancel reserve link info for the client
	 */
	public void setClientReserveCancelLink(final String userId, final String link)
	{
		setClientLink(userId + CLIENT_RESERVE_CANCEL_LINK, link);
	}

	/**
	 * Stores any object under the composed key, replacing an earlier value; a null or "" stored
	 * here reads back as null.
	 */
	private void setClientLink(final String key, final Object link)
	{
		clientCookies.put(key, link);

	}

	/**
	 * This function allows removing current cookie info for the client
	 */
	public void removeClientCookies(final String userId)
	{
		// Drops only the cookie entry; the renew and cancel-reserve links for that user stay in
		// the map.
		clientCookies.remove(userId + CLIENT_COOKIE);
	}

	/**
	 * Runs on the main thread before the intent is queued for onHandleIntent; extras that are
	 * absent leave the fields as they were, so a value set by an earlier intent carries over.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flag, final int startId)
	{
		Log.d(LOG_TAG, "Before from activity=" + fromActivity);

		if (intent != null)
		{
			if (intent.hasExtra("fromActivity"))
			{
				fromActivity = intent.getBooleanExtra("fromActivity", false);
			}

			if (intent.hasExtra("forceUpdate"))
			{
				forceUpdate = intent.getBooleanExtra("forceUpdate", false);
			}
		}
		Log.d(LOG_TAG, "After from activity=" + fromActivity);

		// The superclass queues the intent so onHandleIntent later runs on the worker thread.
		return super.onStartCommand(intent, flag, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		String action = intent.getAction();
		if (SHOWMESSAGE_ACTION.equals(action))
		{
			String[] msg = intent.getStringExtra("MessageContent").split(MESSAGE_SEPARATOR);
			Uri marketUri = null;
			this.showPushPopup = false;
			// A single "REFRESH" part starts a forced refresh treated like a user-started one,
			// with no notification.
			if (msg.length == 1 && msg[0].equals(NOTIFICATION_REFRESH))
			{
				this.fromActivity = true;
				this.forceUpdate = true;
				handleStart();
			}
			else if (msg.length >= 3)
			{
				// Checks the link part with indexOf, so a prefix anywhere in the string is
				// accepted; the first match ends the search.
				for (int i = 0; i < PUSH_NOTIFY_PREFIX.length; i++)
				{
					if (msg[2].indexOf(PUSH_NOTIFY_PREFIX[i]) >= 0)
					{
						marketUri = Uri.parse(msg[2]);
						break;
					}
				}
				// Only a fourth part turns on the popup; with exactly three parts just the
				// notification is raised.
				if (msg.length >= 4)
				{
					this.showPushPopup = true;
				}
			}
			else
			{
				// Reached with one part other than "REFRESH" or with two parts; the tap target
				// then becomes this app's own store page.
				marketUri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
			}
			// With three or more parts and no matching prefix marketUri stays null, so no
			// notification appears even though a popup may still open.
			if (marketUri != null)
			{
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

				// Request code 0 with FLAG_UPDATE_CURRENT means each pushed message replaces the
				// extras of the previous one's pending intent.
				pIntent = PendingIntent.getActivity(this, 0, marketIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				// Picks the builder by API level: 21+ uses the compat builder with accent colour,
				// 16+ the platform expanded styles, older versions a plain notification.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// With only one part the title is reused as the body text.
					this.showVersion5Notification(getResource(R.string.app_name), msg[0], (msg.length >= 2 ? msg[1] : msg[0]),
							NOTIFICATION_TYPE_UPDATES, pIntent);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					showNewNotification(getResource(R.string.app_name), msg[0], (msg.length >= 2 ? msg[1] : msg[0]), NOTIFICATION_TYPE_UPDATES,
							pIntent);
				}
				else
				{
					this.showNotification(getResource(R.string.app_name), msg[0], (msg.length >= 2 ? msg[1] : msg[0]), NOTIFICATION_TYPE_UPDATES,
							pIntent);
				}
			}

			if (showPushPopup)
			{				
				Intent popIntent = new Intent();
				// NEW_TASK is needed because the activity is started from a service context rather
				// than from an activity.
				popIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				popIntent.setClass(getApplicationContext(), PushPopActivity.class);
				popIntent.putExtra(PushPopActivity.POP_MESSAGE, msg[3]);
				startActivity(popIntent);
			}
		}
		else
		{
			handleStart();
		}
	}

	/**
	 * Runs one refresh cycle; every step reads or sets shared fields, so the order below matters
	 * (widget view before any updateWidgetText, checkPeriod before scheduling).
	 */
	private void handleStart()
	{
		// Helpers are recreated on every run and later used by checkBookExpiry.
		helper = new NotificationHelper(getApplicationContext());
		bookHelper = new BookHelper(getApplicationContext());
		accountHelper = new AccountHelper(getApplicationContext());

		thisWidget = new ComponentName(this, LibraryWidget.class);
		manager = AppWidgetManager.getInstance(this);

		if (preferences == null)
		{
			preferences = new Preferences(getApplicationContext());
		}

		// The theme preference is stored as a string holding an integer; Integer.valueOf throws
		// NumberFormatException if it is not numeric.
		String theme = preferences.getPreferenceStringItem(Preferences.PREFS_THEME, Preferences.PREF_THEME_DEFAULT);
		if (Integer.valueOf(theme) == Utils.THEME_DARK)
		{
			view = new RemoteViews(getPackageName(), R.layout.widget_layout_dark);
		}
		else
		{
			view = new RemoteViews(getPackageName(), R.layout.widget_layout_light);
		}

		// Shows the "updating" text at once, before the slow work; this needs view, manager and
		// thisWidget set just above.
		updateWidgetText(R.id.textWidgetLastupdate, R.string.widget_updating, true);

		// Staleness window in hours as a string, default "1"; also read when the next alarm is
		// scheduled.
		checkPeriod = preferences.getPreferenceStringItem("checkPeriod", "1");

		/****************************************************************
		 * Locale language setting based on user preference
		 ****************************************************************/
		Resources standardResources = getBaseContext().getResources();
		// Works on a copy so the changed locale only takes effect through updateConfiguration
		// below.
		Configuration config = new Configuration(standardResources.getConfiguration());
		String prefLanguage = preferences.getPreferenceStringItem("language", PREF_LANGUAGE_DEFAULT);
		// Not part of the else-if chain below, which can still override it; a value matching no
		// branch keeps the locale copied from the current configuration.
		if (prefLanguage.equals(PREF_LANGUAGE_DEFAULT))
		{
			config.locale = Locale.getDefault();
		}
		if (prefLanguage.equals(PREF_LANGUAGE_TRADITIONAL_CHINESE))
		{
			config.locale = Locale.TRADITIONAL_CHINESE;
		}
		else if (prefLanguage.equals(PREF_LANGUAGE_SIMPLIFIEID_CHINESE))
		{
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}
		else if (prefLanguage.equals(PREF_LANGUAGE_ENGLISH))
		{
			config.locale = Locale.ENGLISH;
		}
		// Changes the JVM default locale for the whole process, not only this service's resources.
		Locale.setDefault(config.locale);
		standardResources.updateConfiguration(config, standardResources.getDisplayMetrics());
		// Derives currentLanguage from the language part of the chosen locale, falling back to
		// "en".
		if (config.locale.getLanguage().equals("zh"))
		{
			currentLanguage = "tc";
		}
		else if (config.locale.getLanguage().equals("cn"))
		{
			currentLanguage = "sc";
		}
		else
		{
			currentLanguage = "en";
		}

		/****************************************************
		 * Check Last update candidate, make sure true update done
		 ****************************************************/
		try
		{
			// The staleness check only runs when nothing has already forced a refresh.
			if (this.forceUpdate == false)
			{
				// The default is the current time, so a missing timestamp looks fresh and does not
				// force a refresh.
				String stringLastUpdateTimestamp = preferences.getPreferenceStringItem(Preferences.PREFS_LAST_UPDATE_TIMESTAMP,
						sdfDBDate.format(new Date()));
				Calendar now = Calendar.getInstance();
				if (stringLastUpdateTimestamp != null)
				{
					dbLastUpdateDate.setTime(sdfDBDate.parse(stringLastUpdateTimestamp));
					// Moves now back by checkPeriod hours and forward 2 minutes; with "1" at 10:00
					// the cut-off is 09:02, so data stored at 08:50 forces a refresh and data from
					// 09:30 does not.
					now.add(Calendar.HOUR, Integer.parseInt(checkPeriod) * (-1));
					now.add(Calendar.MINUTE, 2); // plus 2 min
					if (now.after(dbLastUpdateDate))
					{
						this.forceUpdate = true;
					}
				}
			}
		}
		catch (Exception ex)
		{
			// A parse failure leaves forceUpdate as it was, so cached data is used unless
			// something else forced a refresh.
			Log.d(LOG_TAG, "Parse last upadte timestamp problem!!");
		}

		if (forceUpdate == true)
		{
			// With automatic checking turned off no forced refresh happens, including one
			// requested by a "REFRESH" push or an intent extra; the cached rows are read instead.
			boolean isAutoCheck = preferences.getPreferenceBooleanItem(Preferences.PREFS_AUTO_CHECK, false);
			if (!isAutoCheck)
			{
				this.forceUpdate = false;
			}
		}

		// Any exception escaping checkBookExpiry is swallowed and treated as a failed run.
		boolean success = false;
		try
		{
			success = checkBookExpiry();
		}
		catch (Exception ex)
		{
		}
		if (success)
		{
			// Zero minutes makes scheduleNextUpdate use its default one-hour delay; the alarm is
			// set before the widget is redrawn.
			scheduleNextUpdate(0);
			buildUpdate();
		}
		else
		{
			Log.d(LOG_TAG, "Service failed, restart in 30 minutes");
			updateWidgetText(R.id.textWidgetLastupdate, R.string.widget_update_failed, true);
			// On failure a retry is scheduled 5 minutes ahead with fromActivity false.
			scheduleNextUpdate(5, false);
		}
	}

	/**
	 * Schedule the next update
	 */
	private void scheduleNextUpdate(final int restartMinutes)
	{
		// This overload always marks the restarted run as if started from the activity.
		scheduleNextUpdate(restartMinutes, true);
	}

	/**
	 * Schedule the next update
	 */
	private void scheduleNextUpdate(final int restartMinutes, final boolean fromActivity)
	{
		// Create an Intent that restarts this service
		Intent intent = new Intent(this, this.getClass());
		// Alarm restarts never force a refresh themselves; the staleness check in handleStart
		// decides.
		intent.putExtra("fromActivity", fromActivity);
		intent.putExtra("forceUpdate", false);
		// A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
		// set() replaces any earlier alarm and only one restart is pending.
		PendingIntent pendingIntent = PendingIntent.getService(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Schedule the Alarm for next 60 minutes (60 * 60 * 1000 = 3600000ms)
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		// Guards the parseInt in the log line below from a null value.
		if (checkPeriod == null)
		{
			checkPeriod = "1";
		}

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// A positive value schedules that many minutes ahead; otherwise a fixed 3600 seconds (one
		// hour) is added and checkPeriod only feeds the log line.
		if (restartMinutes > 0)
		{
			calendar.add(Calendar.SECOND, restartMinutes * 60);
		}
		else
		{
			Log.d(LOG_TAG, "Renew period:" + (Integer.parseInt(checkPeriod) * 60 * 60));
			calendar.add(Calendar.SECOND, 3600);
		}

		// RTC_WAKEUP fires at wall-clock time and wakes the device; the PendingIntent restarts
		// this service.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	/** Return calculated days **/
	public int daysBetween(final Date startDate, final Date endDate)
	{
		// Counts whole calendar days from start to end, negative when end is earlier; e.g. now at
		// 10:00 gives 0 for today's midnight, 1 for tomorrow's and -1 for yesterday's.
		Calendar calStartDate = Calendar.getInstance();
		Calendar calEndDate = Calendar.getInstance();
		calStartDate.setTime(startDate);
		calEndDate.setTime(endDate);
		int daysBetween = 0;
		// Steps start forward a day at a time while it is before end; a start at 10:00 and an end
		// at 15:00 on the same day still counts 1 here, which the loop below takes back.
		while (calStartDate.before(calEndDate))
		{
			calStartDate.add(Calendar.DAY_OF_MONTH, 1);
			daysBetween++;
		}

		while (calEndDate.before(calStartDate))
		{
			// Decrements only while end is on a different calendar day from start, so a partial
			// day on the same date is not counted; with start Jan 3 10:00 and end Jan 1 00:00 the
			// result is -2.
			if (!(calStartDate.get(Calendar.YEAR) == calEndDate.get(Calendar.YEAR) && calStartDate.get(Calendar.DAY_OF_YEAR) == calEndDate
					.get(Calendar.DAY_OF_YEAR)))
			{
				daysBetween--;
			}
			calEndDate.add(Calendar.DAY_OF_MONTH, 1);
		}

		return daysBetween;
	}

	/**
	 * Picks the builder for the API level with no custom tap target, so tapping opens
	 * LibraryTabWidget.
	 */
	public void showNotification(final String ticketText, final String contentTitle, final String contentText, final String type)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			showVersion5Notification(ticketText, contentTitle, contentText, type, null);
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				showNewNotification(ticketText, contentTitle, contentText, type, null);
			}
			else
			{
				// Calls the five-argument overload below, not this method.
				showNotification(ticketText, contentTitle, contentText, type, null);
			}
		}
	}

	/**
	 * Show the notifications
	 */
	@SuppressWarnings("deprecation")
	public void showNotification(final String ticketText, final String contentTitle, final String contentText, final String type, final PendingIntent pIntent)
	{
		// The notification id decides replacement: a new notification of the same type replaces
		// the older one; RENEW and AUTORENEW share id 2, and UPDATES, AUTORENEWFAILED, WARNING and
		// unknown types all share 0.
		int notificationId = 0;
		final int NOTIFY_ID_EXPIRE = 1;
		final int NOTIFY_ID_RENEW = 2;
		final int NOTIFY_ID_OVERDUE = 3;
		final int NOTIFY_ID_RESERVE = 4;

		// A distinct request code per type keeps each type's PendingIntent separate under
		// FLAG_UPDATE_CURRENT; unknown types keep 1.
		int requestCode = 1;
		int icon = R.drawable.icon;

		if (type.equals(NOTIFICATION_TYPE_EXPIRE))
		{
			requestCode = 5;
			icon = R.drawable.icon_warning;
			notificationId = NOTIFY_ID_EXPIRE;
		}
		else if (type.equals(NOTIFICATION_TYPE_OVERDUE))
		{
			requestCode = 6;
			icon = R.drawable.icon_warning2;
			notificationId = NOTIFY_ID_OVERDUE;
		}
		else if (type.equals(NOTIFICATION_TYPE_RENEW))
		{
			requestCode = 7;
			icon = R.drawable.icon_renew;
			notificationId = NOTIFY_ID_RENEW;
		}
		else if (type.equals(NOTIFICATION_TYPE_AUTORENEW))
		{
			requestCode = 8;
			icon = R.drawable.icon_renew;
			notificationId = NOTIFY_ID_RENEW;
		}
		else if (type.equals(NOTIFICATION_TYPE_RESERVE))
		{
			requestCode = 9;
			icon = R.drawable.icon_reserve;
			notificationId = NOTIFY_ID_RESERVE;
		}
		else if (type.equals(NOTIFICATION_TYPE_UPDATES))
		{
			requestCode = 10;
			icon = R.drawable.icon_upgrade;
		}
		else if (type.equals(NOTIFICATION_TYPE_AUTORENEWFAILED))
		{
			requestCode = 11;
			icon = R.drawable.icon_warning2;
		}
		else if (type.equals(NOTIFICATION_TYPE_WARNING))
		{
			requestCode = 12;
			icon = R.drawable.icon_warning3;
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		// The large icon depends on the type while the small icon is always the app icon.
		Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), icon);

		Intent i = new Intent(this, LibraryTabWidget.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setSmallIcon(R.drawable.icon);
		builder.setLargeIcon(largeIcon);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		// A caller-supplied intent takes precedence over the default tab-screen intent.
		if (pIntent != null)
		{
			builder.setContentIntent(pIntent);
		}
		else
		{
			builder.setContentIntent(contentIntent);
		}
		Notification notification = builder.build();
		if (notification != null)
		{
			// Sound notification
			notification.defaults |= Notification.DEFAULT_SOUND;

			// Vibration
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			// LED
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			notification.defaults |= Notification.FLAG_AUTO_CANCEL;
			// Setting FLAG_AUTO_CANCEL in flags dismisses the notification when it is tapped.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(notificationId, notification);
		}
	}

	/**
	 * Show the notifications - Android API level 16 or above
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void showNewNotification(final String ticketText, final String contentTitle, final String contentText, final String type,
			final PendingIntent pIntent)
	{
		// Same type mapping as the plain version; expire, overdue and renew types list matching
		// titles from bookList in an InboxStyle, and every other type shows the full text in a
		// BigTextStyle.
		int notificationId = 0;
		final int NOTIFY_ID_EXPIRE = 1;
		final int NOTIFY_ID_RENEW = 2;
		final int NOTIFY_ID_OVERDUE = 3;
		final int NOTIFY_ID_RESERVE = 4;
		int requestCode = 1;
		int icon = R.drawable.icon;

		if (type.equals(NOTIFICATION_TYPE_EXPIRE))
		{
			requestCode = 5;
			icon = R.drawable.icon_warning;
			notificationId = NOTIFY_ID_EXPIRE;
		}
		else if (type.equals(NOTIFICATION_TYPE_OVERDUE))
		{
			requestCode = 6;
			icon = R.drawable.icon_warning2;
			notificationId = NOTIFY_ID_OVERDUE;
		}
		else if (type.equals(NOTIFICATION_TYPE_RENEW))
		{
			requestCode = 7;
			icon = R.drawable.icon_renew;
			notificationId = NOTIFY_ID_RENEW;
		}
		else if (type.equals(NOTIFICATION_TYPE_AUTORENEW))
		{
			requestCode = 8;
			icon = R.drawable.icon_renew;
			notificationId = NOTIFY_ID_RENEW;
		}
		else if (type.equals(NOTIFICATION_TYPE_RESERVE))
		{
			requestCode = 9;
			icon = R.drawable.icon_reserve;
			notificationId = NOTIFY_ID_RESERVE;
		}
		else if (type.equals(NOTIFICATION_TYPE_UPDATES))
		{
			requestCode = 10;
			icon = R.drawable.icon_upgrade;
		}
		else if (type.equals(NOTIFICATION_TYPE_AUTORENEWFAILED))
		{
			requestCode = 11;
			icon = R.drawable.icon_warning2;
		}
		else if (type.equals(NOTIFICATION_TYPE_WARNING))
		{
			requestCode = 12;
			icon = R.drawable.icon_warning3;
		}

		Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), icon);

		Intent i = new Intent(this, LibraryTabWidget.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, i, PendingIntent.FLAG_UPDATE_CURRENT);

		// The default content intent is set first and replaced just below when a custom one is
		// given.
		Notification.Builder builder = new Notification.Builder(this).setContentIntent(contentIntent).setContentTitle(contentTitle)
				.setContentText(contentText).setLargeIcon(largeIcon).setSmallIcon(R.drawable.icon);

		if (pIntent != null)
		{
			builder.setContentIntent(pIntent);
		}

		Notification notification;
		int noOfRenewBook = 0;
		int noOfExpireBook = 0;
		int noOfOverdueBook = 0;

		// The request code doubles as the type marker for the three list-style types.
		if (requestCode == 5 || requestCode == 6 || requestCode == 7) // expire=5, overdue=6, renew=7
		{
			Notification.InboxStyle inboxStyle = new Notification.InboxStyle(builder);

			// Relies on bookList having been filled by checkBookExpiry earlier in the same run;
			// counts in the summary come from it, not from the passed text.
			Iterator<BookBean> itr = bookList.iterator();
			while (itr.hasNext())
			{
				BookBean bookBean = itr.next();

				// Renew lists books due today (0 days), expire lists books due within 1 to
				// expireDay days, overdue lists negative days; with expireDay "3", a book 2 days
				// away is listed and one 4 days away is not.
				if ((requestCode == 7 && bookBean.getDaysToExpire() == 0))
				{
					noOfRenewBook++;
					if (noOfRenewBook <= NOTIFICAITON_SHOW_NO_OF_ITEM && bookBean.getName() != null)
					{
						// Shows only the title before the first "/" and "=", one line each.
						String bookName = bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
						inboxStyle.addLine(bookName);
					}
				}
				else if ((requestCode == 5 && bookBean.getDaysToExpire() > 0
						&& bookBean.getDaysToExpire() <= Integer.parseInt(preferences.getPreferenceStringItem("expireDay", "0"))))
				{
					noOfExpireBook++;
					if (noOfExpireBook <= NOTIFICAITON_SHOW_NO_OF_ITEM && bookBean.getName() != null)
					{
						String bookName = bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
						inboxStyle.addLine(bookName);
					}
				}
				else if ((requestCode == 6 && bookBean.getDaysToExpire() < 0))
				{
					noOfOverdueBook++;
					if (noOfOverdueBook <= NOTIFICAITON_SHOW_NO_OF_ITEM && bookBean.getName() != null)
					{
						String bookName = bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
						inboxStyle.addLine(bookName);
					}
				}
			}

			// The summary shows the total count, not the hidden remainder: 5 overdue books give 3
			// lines and "+5".
			if (requestCode == 7 && noOfRenewBook > NOTIFICAITON_SHOW_NO_OF_ITEM)
			{
				inboxStyle.setSummaryText("+" + noOfRenewBook);
			}
			else if (requestCode == 5 && noOfExpireBook > NOTIFICAITON_SHOW_NO_OF_ITEM)
			{
				inboxStyle.setSummaryText("+" + noOfExpireBook);
			}
			else if (requestCode == 6 && noOfOverdueBook > NOTIFICAITON_SHOW_NO_OF_ITEM)
			{
				inboxStyle.setSummaryText("+" + noOfOverdueBook);
			}

			// build() on the style returns the notification from the builder it was attached to.
			notification = inboxStyle.build();
		}
		else
		{
			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle(builder);
			bigTextStyle.setBigContentTitle(contentTitle);
			bigTextStyle.bigText(contentText);
			notification = bigTextStyle.build();
		}

		// Sound, vibration and lights all use the system defaults.
		if (notification != null)
		{
			// Sound notification
			notification.defaults |= Notification.DEFAULT_SOUND;

			// Vibration
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			// LED
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			notification.defaults |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(notificationId, notification);
		}
	}

	/**
	 * Show the notifications - Android API level 21 or above
	 */
	private void showVersion5Notification(final String ticketText, final String contentTitle, final String contentText, final String type,
			final PendingIntent pIntent)
	{
		// Same type mapping as the other builders, plus a background colour per type, the iconv5
		// small icon and compat styles; no large icon is set on this builder.
		int notificationId = 0;
		final int NOTIFY_ID_EXPIRE = 1;
		final int NOTIFY_ID_RENEW = 2;
		final int NOTIFY_ID_OVERDUE = 3;
		final int NOTIFY_ID_RESERVE = 4;
		int requestCode = 1;
		int icon = R.drawable.icon;
		// The normal colour stays for types that match no branch below.
		int backgroundColor = getResources().getColor(R.color.notification_background_normal);

		if (type.equals(NOTIFICATION_TYPE_EXPIRE))
		{
			requestCode = 5;
			icon = R.drawable.icon_warning;
			backgroundColor = getResources().getColor(R.color.notification_background_warning);
			notificationId = NOTIFY_ID_EXPIRE;
		}
		else if (type.equals(NOTIFICATION_TYPE_OVERDUE))
		{
			requestCode = 6;
			icon = R.drawable.icon_warning2;
			backgroundColor = getResources().getColor(R.color.notification_background_warning2);
			notificationId = NOTIFY_ID_OVERDUE;
		}
		else if (type.equals(NOTIFICATION_TYPE_RENEW))
		{
			requestCode = 7;
			icon = R.drawable.icon_renew;
			backgroundColor = getResources().getColor(R.color.notification_background_renew);
			notificationId = NOTIFY_ID_RENEW;
		}
		else if (type.equals(NOTIFICATION_TYPE_AUTORENEW))
		{
			requestCode = 8;
			icon = R.drawable.icon_renew;
			backgroundColor = getResources().getColor(R.color.notification_background_renew);
			notificationId = NOTIFY_ID_RENEW;
		}
		else if (type.equals(NOTIFICATION_TYPE_RESERVE))
		{
			requestCode = 9;
			icon = R.drawable.icon_reserve;
			backgroundColor = getResources().getColor(R.color.notification_background_reserve);
			notificationId = NOTIFY_ID_RESERVE;
		}
		else if (type.equals(NOTIFICATION_TYPE_UPDATES))
		{
			requestCode = 10;
			icon = R.drawable.icon_upgrade;
			backgroundColor = getResources().getColor(R.color.notification_background_upgrade);
		}
		else if (type.equals(NOTIFICATION_TYPE_AUTORENEWFAILED))
		{
			requestCode = 11;
			icon = R.drawable.icon_warning2;
			backgroundColor = getResources().getColor(R.color.notification_background_warning2);
		}
		else if (type.equals(NOTIFICATION_TYPE_WARNING))
		{
			requestCode = 12;
			icon = R.drawable.icon_warning3;
			backgroundColor = getResources().getColor(R.color.notification_background_warning3);
		}

		Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), icon);

		Intent tabIntent = new Intent(this, LibraryTabWidget.class);
		// Same per-type request code use as in the other builders, so each type keeps its own
		// tab-screen PendingIntent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, tabIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentIntent(contentIntent).setContentTitle(contentTitle)
				.setContentText(contentText).setColor(backgroundColor).setSmallIcon(R.drawable.iconv5);

		if (pIntent != null)
		{
			builder.setContentIntent(pIntent);
		}

		Notification notification;
		int noOfRenewBook = 0;
		int noOfExpireBook = 0;
		int noOfOverdueBook = 0;

		// Books are chosen by the same daysToExpire rules as in showNewNotification.
		if (requestCode == 5 || requestCode == 6 || requestCode == 7) // expire=5, overdue=6, renew=7
		{
			NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

			Iterator<BookBean> itr = bookList.iterator();
			while (itr.hasNext())
			{
				BookBean bookBean = itr.next();

				if ((requestCode == 7 && bookBean.getDaysToExpire() == 0))
				{
					noOfRenewBook++;
					if (noOfRenewBook <= NOTIFICAITON_SHOW_NO_OF_ITEM && bookBean.getName() != null)
					{
						String bookName = bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
						inboxStyle.addLine(bookName);
					}
				}
				else if ((requestCode == 5 && bookBean.getDaysToExpire() > 0
						&& bookBean.getDaysToExpire() <= Integer.parseInt(preferences.getPreferenceStringItem("expireDay", "0"))))
				{
					noOfExpireBook++;
					if (noOfExpireBook <= NOTIFICAITON_SHOW_NO_OF_ITEM && bookBean.getName() != null)
					{
						String bookName = bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
						inboxStyle.addLine(bookName);
					}
				}
				else if ((requestCode == 6 && bookBean.getDaysToExpire() < 0))
				{
					noOfOverdueBook++;
					if (noOfOverdueBook <= NOTIFICAITON_SHOW_NO_OF_ITEM && bookBean.getName() != null)
					{
						String bookName = bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
						inboxStyle.addLine(bookName);
					}
				}
			}

			// The "+N" summary appears only when more books matched than were listed.
			if (requestCode == 7 && noOfRenewBook > NOTIFICAITON_SHOW_NO_OF_ITEM)
			{
				inboxStyle.setSummaryText("+" + noOfRenewBook);
			}
			else if (requestCode == 5 && noOfExpireBook > NOTIFICAITON_SHOW_NO_OF_ITEM)
			{
				inboxStyle.setSummaryText("+" + noOfExpireBook);
			}
			else if (requestCode == 6 && noOfOverdueBook > NOTIFICAITON_SHOW_NO_OF_ITEM)
			{
				inboxStyle.setSummaryText("+" + noOfOverdueBook);
			}

			notification = inboxStyle.build();
		}
		else
		{
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
			bigTextStyle.setBigContentTitle(contentTitle);
			bigTextStyle.bigText(contentText);
			notification = bigTextStyle.build();
		}

		// Defaults and auto-cancel are applied after build, straight on the Notification object.
		if (notification != null)
		{
			// Sound notification
			notification.defaults |= Notification.DEFAULT_SOUND;

			// Vibration
			notification.defaults |= Notification.DEFAULT_VIBRATE;

			// LED
			notification.defaults |= Notification.DEFAULT_LIGHTS;

			notification.defaults |= Notification.FLAG_AUTO_CANCEL;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(notificationId, notification);
		}
	}

	/**
	 * Reads a string through the application context, which uses the configuration set in
	 * handleStart.
	 */
	private String getResource(final int id)
	{
		return getApplicationContext().getResources().getString(id);
	}

	/**
	 * Loads borrowed and reserved books from the cache rows unless a refresh is forced, otherwise
	 * from HttpsService, then builds and raises notifications, auto-renews books due today and
	 * rewrites the cache when the data came from the network. Returns false on a network failure
	 * or an exception, and true otherwise, including when no books are borrowed.
	 */
	@SuppressWarnings({ "unchecked" })
	private boolean checkBookExpiry()
	{
		Object resultBorrowList = null;
		Object resultReserveList = null;
		Object msg = null;

		// Empty defaults, so later size checks work when nothing was loaded.
		ArrayList<BookBean> data = new ArrayList<BookBean>();
		ArrayList<BookBean> reserveData = new ArrayList<BookBean>();

		// -1 means no error; it is replaced only by a NETWORK_FAILED code or a stored message
		// code.
		msg = Integer.valueOf(-1);

		bookList = new ArrayList<BookBean>();
		// These local formats hide the fields with the same names: return dates parse as
		// yyyy-MM-dd, and todayDate is rebuilt from ddMMyyyy so it falls at midnight.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		SimpleDateFormat sdf2 = new SimpleDateFormat("ddMMyyyy");
		NumberFormat nf = new DecimalFormat("00");

		// Books to be renewed automatically
		ArrayList<BookBean> renewItems = new ArrayList<BookBean>();

		String expireNotification = null;
		String expireNotificationDate = null;
		String overdueNotification = null;
		String reserveNotification = null;
		String overdueNotificationDate = null;
		String renewNotification = null;

		String renewErrorMessage = "";
		String warningNotification = null;
		String warningNotificationDate = null;

		// Stays true unless cached borrowed data was used; only fresh network data is written back
		// to the database.
		boolean updateDB = true;
		boolean reserveNotify = false;
		boolean expireNotify = false;
		boolean overdueNotify = false;

		SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd");
		Cursor cursor;
		Calendar cal = Calendar.getInstance();

		Log.d(LOG_TAG, "Check Book Expiry");

		// Widget reserve state starts empty on every run so names from an earlier run are not
		// appended again.
		this.widgetReservedBookName = "";
		widgetPickupBookName = "";
		widgetPickupNo = 0;
		widgetReserveText = null;
		widgetReserveNotification = null;

		try
		{
			Log.d(LOG_TAG, "START");
			service = new HttpsService(getApplicationContext(), this);

			// The preference only applies to runs started from the activity; otherwise a forced
			// refresh may notify again on the same day.
			boolean notifyOnce = preferences.getPreferenceBooleanItem("prefNotfyOnce", true);
			if (this.fromActivity == false)
			{
				notifyOnce = false;
			}
			Log.d(LOG_TAG, "fromActivity=" + fromActivity);

			/************************************************************************************************
			 * Read book list from DB first, give a big performance
			 * improvement especially when widget being re-started
			 ************************************************************************************************/
			Cursor books = bookHelper.getBorrowedBooks();
			Cursor borrowMessage = bookHelper.getBorrowedMessage();
			String tempStringDate = null;

			// A do-while(false) lets break skip the rest of the cache read and fall through to the
			// network fetch.
			do
			{
				// A forced refresh skips the cache, leaving resultBorrowList null so the network
				// is used.
				if (forceUpdate)
				{
					books.close();
					borrowMessage.close();
					break;
				}
				byte[] buf = null;
				Object obj = null;
				Object tempBorrowList = null;

				try
				{
					ArrayList<BookBean> b = new ArrayList<BookBean>();
					if (books != null && books.getCount() > 0)
					{
						// Column 2 holds a serialized BookBean and column 6 the row's timestamp;
						// the timestamp kept is the last row's.
						for (int i = 0; i < books.getCount(); i++)
						{
							buf = books.getBlob(2);
							obj = new ObjectInputStream(new ByteArrayInputStream(buf)).readObject();
							b.add(i, (BookBean) obj);
							tempStringDate = books.getString(6);
							books.moveToNext();
						}
					}
					// A stored message row replaces the list; its integer in column 3 is later
					// handled like a network result code.
					if (borrowMessage != null && borrowMessage.getCount() > 0)
					{
						// A stored message code replaces the borrowed list
						borrowMessage.moveToFirst();
						tempBorrowList = Integer.valueOf(borrowMessage.getInt(3));
					}
					else
					{
						tempBorrowList = b;
					}
				}
				catch (Exception e)
				{
					// Any read failure discards the borrowed data, which makes the code below
					// fetch from the network.
					tempBorrowList = null;
					e.printStackTrace();
				}
				books.close();
				borrowMessage.close();

				// Retrieve Reserved borrowed list
				books = bookHelper.getReservedBooks();
				Cursor reserveMessage = bookHelper.getReservedMessage();
				ArrayList<BookBean> b = new ArrayList<BookBean>();
				try
				{
					if (books != null && books.getCount() > 0)
					{
						for (int i = 0; i < books.getCount(); i++)
						{
							buf = books.getBlob(2);
							obj = new ObjectInputStream(new ByteArrayInputStream(buf)).readObject();
							b.add(i, (BookBean) obj);
							tempStringDate = books.getString(6);
							books.moveToNext();
						}
					}
					if (reserveMessage != null && reserveMessage.getCount() > 0)
					{
						reserveMessage.moveToFirst();
						resultReserveList = Integer.valueOf(reserveMessage.getInt(3));
					}
					else
					{
						resultReserveList = b;
					}
				}
				catch (ClassNotFoundException e)
				{
					resultReserveList = b;
				}
				catch (StreamCorruptedException e)
				{
					resultReserveList = b;
					e.printStackTrace();
				}
				catch (IOException e)
				{
					resultReserveList = b;
					e.printStackTrace();
				}
				books.close();
				reserveMessage.close();

				// The last timestamp read (a reserved row, if any) becomes dbLastUpdateDate; if it
				// does not parse, both lists are dropped and the network is used.
				if (tempStringDate != null)
				{
					try
					{
						dbLastUpdateDate.setTime(sdfDBDate.parse(tempStringDate));
					}
					catch (Exception e)
					{
						resultReserveList = null;
						break;
					}
				}

				// Usable cached borrowed data means no database write; without it the cached
				// reserve list is also dropped so both lists come from one network fetch.
				if (tempBorrowList != null)
				{
					updateDB = false;
					resultBorrowList = tempBorrowList;
				}
				else
				{
					resultReserveList = null;
				}
			} while (false);

			if (resultBorrowList == null)
			{
				// The network result is an array holding the borrowed result at index 0 and the
				// reserve result at index 1, each a list or an Integer code.
				Object results = service.getBookData(HttpsService.BORROW_DATA);
				resultBorrowList = ((Object[]) results)[0];
				resultReserveList = ((Object[]) results)[1];
			}

			if (resultBorrowList != null)
			{
				// A list becomes data; only a NETWORK_FAILED code is copied to msg, and any other
				// code leaves data empty.
				if (resultBorrowList instanceof ArrayList<?>)
				{
					data = (ArrayList<BookBean>) resultBorrowList;
				}
				else if (resultBorrowList instanceof Integer && ((Integer) resultBorrowList).intValue() == HttpsService.NETWORK_FAILED)
				{
					msg = resultBorrowList;
				}
			}

			if (resultReserveList != null)
			{
				// An empty reserve list leaves reserveData empty, which later sets
				// noReservedRecord.
				if (resultReserveList instanceof ArrayList<?> && ((ArrayList<BookBean>) resultReserveList).size() > 0)
				{
					reserveData = (ArrayList<BookBean>) resultReserveList;
				}
				else if (resultReserveList instanceof Integer && ((Integer) resultReserveList).intValue() == HttpsService.NETWORK_FAILED)
				{
					msg = resultReserveList;
				}
			}

			/****************************************************************
			 * Reminder not during the day if user has successful Refresh the
			 * data
			 ****************************************************************/
			todayDate = sdf2.parse(nf.format(cal.get(Calendar.DAY_OF_MONTH)) + nf.format(cal.get(Calendar.MONTH) + 1) + cal.get(Calendar.YEAR));
			// todayDate is built just above from the zero-padded day and month plus the year (day
			// 5 becomes "05"), so it is the start of today and compares cleanly with parsed return
			// dates.
			if (reserveData != null && reserveData.size() > 0)
			{
				/************************************************************************************************
				 * For reserve book
				 ************************************************************************************************/
				widgetReserveText = String.valueOf(reserveData.size());
				// Reserve notification is due when no record exists, the last one is from before
				// today, or a forced refresh ignores the notify-once rule.
				Cursor cursorReserveNotification = helper.getReserveNotification();
				if (cursorReserveNotification != null
						&& (cursorReserveNotification.getCount() == 0 || (cursorReserveNotification.getCount() > 0 && cursorReserveNotification
								.getString(1) != null)))
				{
					if (cursorReserveNotification.getCount() == 0)
					{
						reserveNotify = true;
					}
					else
					{
						Date reserveLastUpdateDate = sdf3.parse(cursorReserveNotification.getString(1));
						if (reserveLastUpdateDate.before(todayDate) || (forceUpdate && !notifyOnce))
						{
							reserveNotify = true;
						}
					}
					cursorReserveNotification.close();
				}

				for (int i = 0; i < reserveData.size(); i++)
				{
					BookBean bookBean = reserveData.get(i);
					if (bookBean != null)
					{
						// Books with this exact reserve status are waiting for pickup: they are
						// counted and named for the widget and listed in the notification; other
						// reserved books go into widgetReservedBookName.
						if (bookBean.getReserveStatus() != null && bookBean.getReserveStatus().equals("預約架上待領"))
						{
							this.widgetPickupNo++;
							if (bookBean.getName() != null)
								widgetPickupBookName += bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0];
							// The reserve notification is gated by the general and the
							// expire-notify preferences, not by a reserve-specific one.
							if (preferences.getPreferenceBooleanItem("prefEnableNotfy", true)
									&& preferences.getPreferenceBooleanItem("prefExpireNotfy", true))
							{
								if (reserveNotification == null)
								{
									reserveNotification = getResource(R.string.title_book_reserve) + ":";
								}
								reserveNotification += bookBean.getName() + ",";
							}
						}
						else if (bookBean.getName() != null)
						{
							widgetReservedBookName += bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0];
						}
					}
				}

				/************************************************************************************************
				 * Display reserve book notification if any
				 ************************************************************************************************/
				if (reserveNotification != null && reserveNotify)
				{
					// Kept so buildUpdate shows this text in place of the reserve summary.
					widgetReserveNotification = reserveNotification;
					showNotification(getResource(R.string.app_name) + getResource(R.string.title_book_reserved_today), reserveNotification,
							getResource(R.string.title_book_reserved_today), NOTIFICATION_TYPE_RESERVE);
					// Records that the reserve notification was shown, so the date check above
					// suppresses it later the same day.
					helper.createReserveNotification();
				}

				/*****************************************************************
				 * Check for reserve record changes - DB update/insert
				 *****************************************************************/
				if (updateDB)
				{
					// A fresh list replaces every stored reserve row and message; an Integer code
					// is stored as a message row instead.
					if (resultReserveList != null)
					{
						if (resultReserveList instanceof ArrayList<?>)
						{
							bookHelper.deleteReserveMessage();
							bookHelper.deleteReserveRecord();
							for (int i = 0; i < reserveData.size(); i++)
							{
								bookHelper.createReserveRecord(reserveData.get(i), null, service.getPrevUser());
							}
						}
						else
						{ // DB error message
							msg = resultReserveList;
							bookHelper.deleteReserveMessage();
							bookHelper.createReserveMessage(null, (Integer) msg);
						}
					}
				}
			}
			else
			{
				// Set without reserve data; it is not set back to false in this method.
				noReservedRecord = true;
			}

			if (data != null && data.size() > 0)
			{
				// Do nothing
			}
			else
			{
				// Only a network failure fails the run and triggers the 5-minute retry; any other
				// empty result counts as success with no borrowed books.
				if (msg instanceof Integer && ((Integer) msg).intValue() > 0 && ((Integer) msg).intValue() == HttpsService.NETWORK_FAILED)
				{
					Log.d(LOG_TAG, "Http request failed, cannot retrieve html page from library");
					return false;
				}
				// The accounts cursor is only used for the log line.
				cursor = accountHelper.getAccounts();
				if (cursor != null && cursor.getCount() > 0)
				{
					Log.d(LOG_TAG, "No borrowed record");
					cursor.close();
				}
				// Returning here skips the due-date checks and database writes, so the borrowed
				// cache is not updated.
				noBorrowedRecord = true;
				return true;
			}

			/*****************************************************************
			 * Reminder not more than 1 time per day except user manually
			 * 'Refresh' or any change found
			 *****************************************************************/
			try
			{
				// Expire-type notifications are due when no record exists, the last one is from
				// before today, or a forced refresh ignores notify-once.
				cursor = helper.getExpireNotification();
				if (cursor != null && (cursor.getCount() == 0 || (cursor.getCount() > 0 && cursor.getString(1) != null)))
				{
					if (cursor.getCount() == 0)
					{
						expireNotify = true;
					}
					else
					{
						Date notificationLastUpdateDate = sdf3.parse(cursor.getString(1));
						if (notificationLastUpdateDate.before(todayDate) || (forceUpdate && !notifyOnce))
						{
							expireNotify = true;
						}
					}
					cursor.close();
				}

				cursor = helper.getOverdueNotification();
				if (cursor != null && (cursor.getCount() == 0 || (cursor.getCount() > 0 && cursor.getString(1) != null)))
				{
					if (cursor.getCount() == 0)
					{
						overdueNotify = true;
					}
					else
					{
						Date notificationLastUpdateDate = sdf3.parse(cursor.getString(1));
						// Overdue uses a stricter test: any stored date other than today's
						// midnight allows it again.
						if (!notificationLastUpdateDate.equals(todayDate) || (forceUpdate && !notifyOnce))
						{
							overdueNotify = true;
							Log.d(LOG_TAG, "overdueNotify=" + overdueNotify);
						}

					}
					cursor.close();
				}
			}
			catch (ParseException e1)
			{
				// Bad stored dates suppress both notification kinds; any other exception fails the
				// whole run.
				expireNotify = false;
				overdueNotify = false;
				e1.printStackTrace();
			}
			catch (Exception ex)
			{
				return false;
			}

			for (int i = 0; i < data.size(); i++)
			{
				BookBean bookBean = data.get(i);
				Date returnDate = null;
				try
				{
					// A return date that does not parse leaves returnDate null, so the book is
					// left out of bookList and every notification.
					returnDate = sdf.parse(bookBean.getReturnDate());
				}
				catch (ParseException e)
				{
					returnDate = null;
					e.printStackTrace();
				}

				Log.d(LOG_TAG, "Check book expiry: returnDate = " + returnDate + " for book : " + bookBean.getName());
				Log.d(LOG_TAG, "Check book expiry: todayDate = " + todayDate);

				if (returnDate != null && todayDate != null)
				{
					// Days are counted from now, not from midnight, but daysBetween ignores the
					// time of day: due today gives 0, tomorrow 1, yesterday -1.
					bookBean.setDaysToExpire(daysBetween(cal.getTime(), returnDate));
					bookList.add(bookBean);

					// Due tomorrow or later; books due today fall through to the equals branch
					// below.
					if (returnDate.after(todayDate))
					{
						/*****************************************************************
						 * Reminder if book is due in N days prior to returndate
						 *****************************************************************/
						if (Math.abs(daysBetween(cal.getTime(), returnDate)) <= Integer.parseInt(preferences.getPreferenceStringItem("expireDay", "0")))
						{
							// Reached when the book is due within expireDay days; with the default
							// "0" no book due later can match, since such books are at least 1 day
							// away.
							if (preferences.getPreferenceBooleanItem("prefEnableNotfy", true)
									&& preferences.getPreferenceBooleanItem("prefExpireNotfy", true) )
							{
								if (expireNotification == null)
								{
									expireNotification = "";
								}
								expireNotification += bookBean.getName() + ",";

								if (expireNotificationDate == null)
								{
									expireNotificationDate = getResource(R.string.book_expired2) + "," + getResource(R.string.expiry_date) + ":";
								}
								// Built for every book due soon, but only expireNotification is
								// passed to the notification.
								expireNotificationDate += bookBean.getReturnDate() + ",";
							}
						}
						else
						{
							// Warning notification for those cannot be renewed
							int renewTime = 0;
							// Only the first character of the renew count is read: "3/5" gives 3
							// and "12" gives 1; a blank, null or non-digit value leaves 0.
							try
							{
								String strRenewTime = bookBean.getRenewTime().trim();
								if (strRenewTime.length() > 0)
								{
									renewTime = Integer.valueOf(strRenewTime.substring(0, 1));
								}
							}
							catch (NumberFormatException nex)
							{
							}
							catch (NullPointerException nlEx)
							{
							}
							catch (Exception ex)
							{
							}
							// A book is treated as no longer renewable when its checkbox error is
							// one of the limit texts or its renew count reaches MAX_RENEWAL_TIME.
							if ((bookBean.getCheckboxError() != null &&
								(  bookBean.getCheckboxError().equals(RENEWAL_LIMIT_REACHED_TW) 
								|| bookBean.getCheckboxError().equals(RENEWAL_LIMIT_REACHED_SC)
								|| bookBean.getCheckboxError().equals(RENEWAL_LIMIT_REACHED_EN)))
									|| renewTime >= MAX_RENEWAL_TIME)
							{
								if (preferences.getPreferenceBooleanItem("prefEnableNotfy", true)
										&& preferences.getPreferenceBooleanItem("prefExpireNotfy", true))
								{
									if (warningNotification == null)
									{
										warningNotification = "";
									}
									// Warning titles are newline-separated, unlike the
									// comma-separated lists elsewhere.
									warningNotification += bookBean.getName() + "\n";
	
									if (warningNotificationDate == null)
									{
										warningNotificationDate = getResource(R.string.expiry_date) + ":";
									}
									warningNotificationDate += bookBean.getReturnDate() + ",";
								}
							}
						}
					}
					else if (returnDate.before(todayDate))
					{
						/*****************************************************************
						 * Reminder if book is overdue 1 days after returndate
						 *****************************************************************/
						if (preferences.getPreferenceBooleanItem("prefEnableNotfy", true)
								&& preferences.getPreferenceBooleanItem("prefOverdueNotfy", true))
						{
							// Overdue books are collected whenever the overdue preference allows,
							// with no threshold on how late they are.
							if (overdueNotification == null)
							{
								overdueNotification = getResource(R.string.title_book_overdue) + ":";
							}
							overdueNotification += bookBean.getName() + ",";

							if (overdueNotificationDate == null)
							{
								overdueNotificationDate = getResource(R.string.book_overdue2) + "," + getResource(R.string.expiry_date) + ":";
							}
							overdueNotificationDate += bookBean.getReturnDate() + ",";
						}
					}
					else if (returnDate.equals(todayDate))
					{
						/************************************************************************************************
						 * Auto renewal, or reminder if today is returndate
						 ************************************************************************************************/
						if (preferences.getPreferenceBooleanItem("prefAutoRenew"))
						{

							// With auto-renew on, books that have a checkbox name are queued for
							// renewal; the rest are listed as "name:error" for the failure
							// notification.
							if (bookBean != null && bookBean.getCheckboxName() != null)
							{
								renewItems.add(bookBean);
							}
							else
							{ // Store the list of failed renewal items
								if (renewErrorMessage.length() > 0)
								{
									renewErrorMessage += ",";
								}
								renewErrorMessage += bookBean.getName() + ":" + bookBean.getCheckboxError();
							}
						}
						else if (preferences.getPreferenceBooleanItem("prefEnableNotfy", true)
								&& preferences.getPreferenceBooleanItem("prefExpireNotfy", true))
						{
							// User didn't set Auto Renew
							{
								// Without auto-renew, books due today are only announced.
								if (renewNotification == null)
								{
									renewNotification = getResource(R.string.title_book_expired_today) + ":";
								}
								renewNotification += bookBean.getName() + ",";
							}
						}
					}
				}
			}

			/*****************************************************************
			 * Raise expired notification
			 *****************************************************************/
			if (expireNotification != null && expireNotify)
			{
				// The title format takes the expireDay number.
				String title = String.format(getResource(R.string.title_book_expired),
						Integer.parseInt(preferences.getPreferenceStringItem("expireDay", "0")));
				showNotification(getResource(R.string.app_name) + "-" + title, title, expireNotification, NOTIFICATION_TYPE_EXPIRE);
				helper.createExpireNotification();
			}

			/*****************************************************************
			 * Raise Warning notification
			 *****************************************************************/
			if (warningNotification != null && expireNotify)
			{
				// Shares the expire gating and record, so either notification marks both as shown
				// today.
				String title = String.format(getResource(R.string.title_book_cannot_renew));
				showNotification(getResource(R.string.app_name) + "-" + title, title, warningNotification, NOTIFICATION_TYPE_WARNING);
				helper.createExpireNotification();
			}

			/*****************************************************************
			 * Raise overdue notification
			 *****************************************************************/
			if (overdueNotification != null && overdueNotify)
			{
				// The book list goes in the title slot and the return dates in the body.
				showNotification(getResource(R.string.app_name) + getResource(R.string.title_book_overdue), overdueNotification, overdueNotificationDate,
						NOTIFICATION_TYPE_OVERDUE);
				helper.createOverdueNotification();
			}

			/*****************************************************************
			 * Raise on return date notification
			 *****************************************************************/
			if (renewNotification != null && expireNotify)
			{
				showNotification(getResource(R.string.app_name) + getResource(R.string.title_book_expired_today), renewNotification,
						getResource(R.string.book_expired_today2), NOTIFICATION_TYPE_RENEW);
				helper.createExpireNotification();
			}

			/*****************************************************************
			 * Renew books if found any
			 *****************************************************************/
			if (renewItems.size() > 0)
			{
				// Renewal is requested even when the renew notification is off; its returned text
				// is used only as the notification body.
				String renewMsg = service.renewBook(renewItems);
				if (preferences.getPreferenceBooleanItem("prefRenewNotfy", true))
				{
					showNotification(getResource(R.string.app_name), getResource(R.string.notification_renew_title), renewMsg, NOTIFICATION_TYPE_AUTORENEW);
					// Failed items are reported only when at least one book was renewable and
					// renew notifications are on.
					if (renewErrorMessage != null && !renewErrorMessage.equals(""))
					{
						showNotification(getResource(R.string.app_name), getResource(R.string.notification_renew_failed_title), renewErrorMessage,
								NOTIFICATION_TYPE_AUTORENEWFAILED);
					}
				}
			}

			/*****************************************************************
			 * Check for changes - DB update/insert
			 *****************************************************************/
			if (updateDB)
			{
				// A fresh list replaces every stored borrowed row and message; an Integer code is
				// stored as a message row.
				if (resultBorrowList != null)
				{
					if (resultBorrowList instanceof ArrayList<?>)
					{
						bookHelper.deleteBorrowRecord();
						bookHelper.deleteBorrowMessage();

						for (int i = 0; i < data.size(); i++)
						{
							bookHelper.createBorrowRecord(data.get(i), null, service.getPrevUser());
						}
					}
					else
					{ // DB error message
						msg = resultBorrowList;
						bookHelper.deleteBorrowRecord();
						bookHelper.createBorrowMessage(null, (Integer) msg);
					}
				}
			}

			// Reaching here means data had at least one book; the widget fields and bookList are
			// now ready for buildUpdate.
			return true;
		}
		catch (ParseException e)
		{
			Log.d(LOG_TAG, "Date parse exception!");
			e.printStackTrace();
			return false;
		}
		catch (Exception ex)
		{
			Log.d(LOG_TAG, "Unknown exception!");
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Renders bookList and the widget* fields from checkBookExpiry into the widget view, then asks
	 * every LibraryWidget instance to refresh.
	 */
	@SuppressWarnings("deprecation")
	private void buildUpdate()
	{
		String currentDateTimeString = DateFormat.format("MMMM dd, yyyy h:mmaa", new Date()).toString();
		String statusLog = "";
		int currentKey = -100;
		String widgetReserveContent = "";

		// Cached data shows the stored timestamp; a forced refresh shows the current time.
		if (forceUpdate == false)
		{
			lastUpdateDT = new Date(dbLastUpdateDate.getTimeInMillis());
		}
		else
		{
			lastUpdateDT = new Date(System.currentTimeMillis());
		}

		if (bookList.size() > 0)
		{
			// Sorts by days to due, ascending, so overdue books come first and later due dates
			// last.
			Collections.sort(bookList, new Comparator<BookBean>()
			{
				public int compare(final BookBean o1, final BookBean o2)
				{
					return o1.getDaysToExpire() - o2.getDaysToExpire();
				}
			});

			/****************************************************************************
			 * Create the text view
			 ****************************************************************************/
			Iterator<BookBean> itr = bookList.iterator();

			// Clears the book text before rebuilding it.
			updateWidgetText(R.id.textUpdatedText, "", true);

			while (itr.hasNext())
			{
				BookBean bookBean = itr.next();

				// Check for next expiry date
				if (statusLog.equals("") || currentKey != bookBean.getDaysToExpire())
				{
					// A header is written each time the day count changes; days -2, 0, 0, 3 give
					// an overdue header, a "today" header over two books and a days header.
					if (bookBean.getDaysToExpire() == 0)
					{
						statusLog += getString(R.string.widget_content_header_today);
					}
					else if (bookBean.getDaysToExpire() > 0)
					{
						statusLog += String.format(getString(R.string.widget_content_header), bookBean.getDaysToExpire());
					}
					else
					{
						statusLog += String.format(getString(R.string.widget_content_header_overdue), Math.abs(bookBean.getDaysToExpire()));
					}
					statusLog += "\n";
				}
				if (bookBean.getName() != null)
				{
					// The " - " prefix and newline count towards the limit: " - Learning Java\n"
					// has 17 characters and becomes " - Learning Jav...".
					String bookName = " - " + bookBean.getName().split(BOOKNAME_SEPARATOR_1)[0].split(BOOKNAME_SEPARATOR_2)[0] + "\n";
					if (bookName.length() > WIDGET_TEXT_MAX_LENGTH)
					{
						bookName = bookName.substring(0, WIDGET_TEXT_MAX_LENGTH) + "...\n";
					}
					statusLog += bookName;
				}

				currentKey = bookBean.getDaysToExpire();
			}
			updateWidgetText(R.id.textWidgetLastupdate, sdf.format(lastUpdateDT), true);
			updateWidgetText(R.id.textUpdatedText, statusLog, true);
		}
		else
		{
			// With no books only the timestamp and placeholder texts are shown.
			updateWidgetText(R.id.textWidgetLastupdate, sdf.format(lastUpdateDT), true);
			if (noBorrowedRecord)
			{
				updateWidgetText(R.id.textUpdatedText, R.string.widget_no_borrowed_book, true);
			}
			else
			{
				updateWidgetText(R.id.textUpdatedText, "", true);
			}

			if (noReservedRecord)
			{
				updateWidgetText(R.id.textReservedBookContent, R.string.widget_no_reserved_book, true);
			}
			else
			{
				updateWidgetText(R.id.textReservedBookContent, "", true);
			}
		}

		// No reserve data hides the reserve line entirely.
		if (widgetReserveText == null)
		{
			updateWidgetText(R.id.textReservedBookContent, "", false);
		}
		else
		{
			String tempBookName = "";
			if (!"".equals(widgetReservedBookName))
			{
				tempBookName = widgetReserveText + getResource(R.string.widget_book_reserved) + ":";
				// Names are cut to 12 characters plus "...", keeping the line within 15.
				tempBookName += (widgetReservedBookName.length() > WIDGET_TEXT_MAX_LENGTH ? widgetReservedBookName.substring(0,
						WIDGET_TEXT_MAX_LENGTH - 3) + "..." : widgetReservedBookName);
				widgetReserveContent += tempBookName;
			}

			// Add the line separator
			if (!"".equals(widgetReserveContent))
			{
				// The "/" separator is added only after a non-empty reserved part, so a
				// pickup-only line has no leading slash.
				widgetReserveContent += "/";
			}

			if (!"".equals(widgetPickupBookName))
			{
				tempBookName = widgetPickupNo + getResource(R.string.widget_book_pickup) + ":";
				tempBookName += (widgetPickupBookName.length() > WIDGET_TEXT_MAX_LENGTH ? widgetPickupBookName.substring(0, WIDGET_TEXT_MAX_LENGTH - 3)
						+ "..." : widgetPickupBookName);
				widgetReserveContent += tempBookName;
			}
			updateWidgetText(R.id.textReservedBookContent, widgetReserveContent, true);
		}

		// The reserve notification text replaces the summary line built above.
		if (widgetReserveNotification != null)
		{
			/*****************************************************************
			 * Check for reservation notification
			 *****************************************************************/
			updateWidgetText(R.id.textReservedBookContent, widgetReserveNotification, true);
		}

		/************************************************************************
		 * Update widgets
		 ************************************************************************/
		AppWidgetManager gm = AppWidgetManager.getInstance(getApplicationContext());
		// This local hides the thisWidget field with the same component name.
		ComponentName thisWidget = new ComponentName(getApplicationContext(), LibraryWidget.class);
		int[] appWidgetIds = gm.getAppWidgetIds(thisWidget);

		// Each widget id is refreshed through LibraryWidget.updateAppWidget after the RemoteViews
		// pushes above.
		LibraryWidget libraryWidget = new LibraryWidget();
		for (int i = 0; i < appWidgetIds.length; i++)
		{
			libraryWidget.updateAppWidget(getApplicationContext(), gm, appWidgetIds[i]);
		}

	}

	/**
	 * Resolves the string resource and hands it to the String overload.
	 */
	private void updateWidgetText(final int resComponent, final int resString, final boolean visibility)
	{
		updateWidgetText(resComponent, getResource(resString), visibility);
	}

	private void updateWidgetText(final int resComponent, final String resString, final boolean visibility)
	{
		// Each call pushes the whole view to every widget of the provider; view, manager and
		// thisWidget must be set by handleStart first.
		view.setTextViewText(resComponent, resString);
		view.setViewVisibility(resComponent, (visibility ? View.VISIBLE : View.GONE));
		manager.updateAppWidget(thisWidget, view);
	}

}
