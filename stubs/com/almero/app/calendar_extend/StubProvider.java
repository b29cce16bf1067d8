package com.almero.app.calendar_extend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's providers, which do not exist under Robolectric: the Calendar provider
 * (com.android.calendar: calendars, events, instances), the Contacts provider (com.android.contacts:
 * data, contacts) and the to-do app's provider (com.almero.app.skytodo: tasks). Each is a small
 * SQLite database with the tables and columns that the app names; the callers' own selections run
 * on it and every write calls notifyChange. Instances are the events that overlap the asked range,
 * without recurrence expansion (a recurring event shows on its first day).
 */
public class StubProvider extends ContentProvider {
    public static final String[] AUTHORITIES = {
        CalendarContract.AUTHORITY, "com.android.contacts", "com.almero.app.skytodo",
    };

    private SQLiteDatabase mDb;

    /** Registers one stand-in for each authority, as the phone would have them. */
    public static void registerAll() {
        for (String authority : AUTHORITIES) {
            Robolectric.setupContentProvider(StubProvider.class, authority);
        }
    }

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
                + " account_type TEXT, calendar_displayName TEXT, name TEXT, calendar_color INTEGER,"
                + " calendar_access_level INTEGER, ownerAccount TEXT, sync_events INTEGER,"
                + " visible INTEGER DEFAULT 1, canOrganizerRespond INTEGER DEFAULT 1,"
                + " maxReminders INTEGER DEFAULT 5, allowedReminders TEXT DEFAULT '0,1,2',"
                + " allowedAttendeeTypes TEXT DEFAULT '0,1,2', allowedAvailability TEXT DEFAULT '0,1')");
        mDb.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
                + " title TEXT, eventLocation TEXT, description TEXT, dtstart INTEGER, dtend INTEGER,"
                + " duration TEXT, allDay INTEGER DEFAULT 0, eventTimezone TEXT, organizer TEXT,"
                + " rrule TEXT, guestsCanModify INTEGER DEFAULT 0, eventColor INTEGER, lastDate INTEGER)");
        mDb.execSQL("CREATE VIEW Instances AS SELECT Events._id AS _id, Events._id AS event_id, title,"
                + " dtstart AS begin, lastDate AS end, allDay, COALESCE(eventColor, calendar_color)"
                + " AS displayColor, guestsCanModify, organizer, eventLocation, description,"
                + " calendar_id, visible FROM Events JOIN Calendars ON calendar_id = Calendars._id");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, mimetype TEXT,"
                + " data1 TEXT, data2 INTEGER, data4 INTEGER, contact_id INTEGER, display_name TEXT,"
                + " account_type TEXT, sourceid TEXT)");
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT)");
        mDb.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY, title TEXT, due INTEGER,"
                + " deleted INTEGER DEFAULT 0)");
        return true;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        return first.equals("calendars") ? "Calendars" : first.equals("events") ? "Events" : first;
    }

    /** The selection with the row id of the URI and, for a sync adapter's calendars, its account. */
    private static String where(Uri uri, String selection, List<String> args, boolean write) {
        ArrayList<String> parts = new ArrayList<String>();
        if (!TextUtils.isEmpty(selection)) {
            parts.add("(" + selection + ")");
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2) {
            parts.add("_id=?");
            args.add(segments.get(1));
        }
        if (write && "Calendars".equals(table(uri))
                && uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME) != null) {
            parts.add("account_name=? AND account_type=?");
            args.add(uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME));
            args.add(uri.getQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE));
        }
        return parts.isEmpty() ? null : TextUtils.join(" AND ", parts);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        ArrayList<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String table = table(uri);
        String where;
        if (table.equals("instances")) {
            table = "Instances";
            List<String> segments = uri.getPathSegments();
            where = "begin < ? AND (end > ? OR begin >= ?)"
                    + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            // Segment 1 of the path is never read, so an instances/whenbyday URI, whose bounds the
            // Calendar provider takes as Julian day numbers, is compared here against millisecond
            // times just like instances/when.
            args.addAll(0, Arrays.asList(segments.get(3), segments.get(2), segments.get(2)));
        } else {
            where = where(uri, selection, args, false);
        }
        Cursor cursor = mDb.query(table, projection, where, args.toArray(new String[0]), null, null,
                sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        if (table.equals("Events")) {
            Long start = values.getAsLong("dtstart");
            Long end = values.getAsLong("dtend");
            // The Calendar provider rejects an event without eventTimezone, but no such check is
            // made here. lastDate here is only the first occurrence's end, where the Calendar
            // provider takes it from the whole recurrence.
            values.put("lastDate", end != null ? end : start + durationMillis(values.getAsString("duration")));
        }
        long id = mDb.insert(table, null, values);
        if (id < 0) {
            return null;
        }
        Uri result = Uri.withAppendedPath(uri.buildUpon().clearQuery().build(), Long.toString(id));
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        int count = mDb.update(table(uri), values, where(uri, selection, args, true),
                args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        ArrayList<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        int count = mDb.delete(table(uri), where(uri, selection, args, true),
                args.toArray(new String[0]));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The phone's Calendar and Contacts providers return a MIME type for the URIs they serve,
        // whereas this gives null for every URI.
        return null;
    }

    /** An RFC 2445 duration such as P1D or P3600S, in milliseconds; null is 0. */
    static long durationMillis(String duration) {
        if (duration == null) {
            return 0;
        }
        Matcher m = Pattern.compile("P(?:(\\d+)W)?(?:(\\d+)D)?T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?")
                .matcher(duration);
        if (!m.matches()) {
            return 0;
        }
        long[] unit = { 604800, 86400, 3600, 60, 1 };
        long seconds = 0;
        for (int i = 0; i < 5; i++) {
            if (m.group(i + 1) != null) {
                seconds += Long.parseLong(m.group(i + 1)) * unit[i];
            }
        }
        return seconds * 1000;
    }
}
