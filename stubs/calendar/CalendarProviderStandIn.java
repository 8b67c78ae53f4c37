/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. It keeps calendars, events and reminders in a real SQLite table each, with the
 * columns CalendarService reads and writes, and starts with one Google calendar the user owns.
 * Tests and the README's start register it with Robolectric.setupContentProvider.
 */
package calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Calendars, events and reminders are read and written exactly as given. The real calendar
 * provider does more: it rejects an event that lacks a start time, a time zone or a calendar, and
 * it sets the event's hasAlarm when a reminder is added. This stub does neither.
 */
public class CalendarProviderStandIn extends ContentProvider {

    private static final int CALENDARS = 1;
    private static final int EVENTS = 2;
    private static final int EVENT_ID = 3;
    private static final int REMINDERS = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(CalendarContract.AUTHORITY, "calendars", CALENDARS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events", EVENTS);
        MATCHER.addURI(CalendarContract.AUTHORITY, "events/#", EVENT_ID);
        MATCHER.addURI(CalendarContract.AUTHORITY, "reminders", REMINDERS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "calendar-stand-in.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                        + " calendar_displayName TEXT, calendar_access_level INTEGER)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
                        + " description TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT, hasAlarm INTEGER)");
                db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)");
                db.execSQL("CREATE VIEW event_view AS SELECT events.*, calendars.account_type FROM events"
                        + " JOIN calendars ON events.calendar_id = calendars._id");
                ContentValues calendar = new ContentValues();
                calendar.put("account_name", "reader@example.com");
                calendar.put("account_type", "com.google");
                calendar.put("calendar_displayName", "Library");
                calendar.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
                db.insert("calendars", null, calendar);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
        case CALENDARS:
            return "calendars";
        case EVENTS:
        case EVENT_ID:
            return "events";
        case REMINDERS:
            return "reminders";
        default:
            throw new IllegalArgumentException("Unknown calendar URI " + uri);
        }
    }

    private static String byId(Uri uri, String selection) {
        if (MATCHER.match(uri) != EVENT_ID) {
            return selection;
        }
        String id = "_id = " + ContentUris.parseId(uri);
        return selection == null ? id : "(" + selection + ") AND " + id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "events".equals(table(uri)) ? "event_view" : table(uri);
        return helper.getReadableDatabase().query(table, projection, byId(uri, selection), selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, byId(uri, selection), selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Rows are removed at once. The real provider only marks an event as deleted when an app
        // rather than a sync adapter deletes it from a synced account.
        return helper.getWritableDatabase().delete(table(uri), byId(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI in this stub, while the real calendar provider reports a MIME
        // type for its calendar, event and reminder URIs.
        return null;
    }
}
