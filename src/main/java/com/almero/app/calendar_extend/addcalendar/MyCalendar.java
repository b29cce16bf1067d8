/*
 * Creates, finds and deletes one local calendar in the Android calendar provider. The calendar is
 * identified by an account name read from string resources and the fixed account type "LOCAL".
 * Each public operation first calls initMyCalendar, which caches the resource strings in static
 * fields shared by all methods. It then queries every calendar row and matches on account name and
 * type. Creation and deletion go through a URI marked as a sync-adapter call that carries the same
 * account name and type.
 */
package com.almero.app.calendar_extend.addcalendar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.almero.app.calendar_extend.R;

public class MyCalendar {
    /**
     * Static caches filled from resources on first use and kept for the process, since only null
     * or empty values are ever reloaded.
     */
    private static String MyCalendarAccountName;
    private static String MyCalendarDisplayName;
    private static String MyCalendarName;
    private static String MyCalendarOwnerAccount;
    public static final String ACCOUNT_TYPE = "LOCAL";

    /**
     * Column order matters: indexes 0 and 1 are compared as strings and index 2 is read as the row
     * id.
     */
    private static final String[] PROJECTION = new String[] {
        CalendarContract.Calendars.ACCOUNT_NAME,
        CalendarContract.Calendars.ACCOUNT_TYPE,
        CalendarContract.Calendars._ID
    };
    
    /**
     * Returns true only when a matching calendar already existed. It returns false both after
     * inserting a new calendar and when the query returns a null cursor and nothing is inserted.
     */
    public static boolean addCalendar(Context context) {
        initMyCalendar(context);
        boolean isMyCalendarAdded = false;
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Both columns are checked for null first because equals is called on the column
                // value, which would throw on a null.
                if ((cursor.getString(0) != null) && (cursor.getString(1) != null) ) {
                    if (cursor.getString(0).equals(MyCalendarAccountName)
                            && cursor.getString(1).equals(ACCOUNT_TYPE)) {
                        isMyCalendarAdded = true;
                    }
                }
            }
            cursor.close();
            if(!isMyCalendarAdded) {
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Calendars.ACCOUNT_NAME,MyCalendarAccountName); 
                values.put(CalendarContract.Calendars.ACCOUNT_TYPE,ACCOUNT_TYPE); 
                values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,MyCalendarDisplayName);
                values.put(CalendarContract.Calendars.NAME ,MyCalendarName);
                values.put(CalendarContract.Calendars.CALENDAR_COLOR ,0xFF000000);
                values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,CalendarContract.Calendars.CAL_ACCESS_OWNER); 
                values.put(CalendarContract.Calendars.OWNER_ACCOUNT,MyCalendarOwnerAccount); 
                values.put(CalendarContract.Calendars.SYNC_EVENTS ,1);
                Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
                // The provider accepts new calendar rows only from a sync adapter, so the insert
                // URI sets that flag together with the account name and type it applies to.
                builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
                builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, MyCalendarAccountName);
                builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
                // The returned row URI is ignored; getMyCalendarID has to query again to learn the
                // new id.
                cr.insert(builder.build(), values);
            }
        }
        return isMyCalendarAdded;
    }

    /**
     * Deletes every calendar row owned by this account name and type through the sync-adapter URI.
     * The query result here is never read, only closed.
     */
    public static void removeCalendar(Context context) {
        initMyCalendar(context);
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            cursor.close();
        }
        Uri.Builder builder = CalendarContract.Calendars.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true");
        builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, MyCalendarAccountName);
        builder.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE);
        // No selection is passed; the only filter is the account name and type appended to the
        // URI.
        cr.delete(builder.build(), null, null);
    }

    public static long getMyCalendarID(Context context) {
        initMyCalendar(context);
        // Stays -1 when no row matches or the query returns null; if several rows match, the last
        // one read wins.
        long id = -1;
        Uri uri = CalendarContract.Calendars.CONTENT_URI;
        String selection = null;
        String[] selectionArgs = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(uri, PROJECTION, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if ((cursor.getString(0) != null) && (cursor.getString(1) != null) ) {
                    if (cursor.getString(0).equals(MyCalendarAccountName)
                            && cursor.getString(1).equals(ACCOUNT_TYPE)) {
                        id = cursor.getInt(2);
                    }
                }
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Must run before any method reads the cached names; every operation above calls it first, and
     * each field is loaded only while still null or empty.
     */
    public static void initMyCalendar(Context context) {
        if (TextUtils.isEmpty(MyCalendarName)) {
            MyCalendarName = context.getResources().getString(R.string.mycalendar_name);
        }
        if (TextUtils.isEmpty(MyCalendarAccountName)) {
            MyCalendarAccountName = context.getResources().getString(R.string.mycalendar_account_name);
        }
        if (TextUtils.isEmpty(MyCalendarDisplayName)) {
            MyCalendarDisplayName = context.getResources().getString(R.string.mycalendar_display_name);
        }
        if (TextUtils.isEmpty(MyCalendarOwnerAccount)) {
            MyCalendarOwnerAccount = context.getResources().getString(R.string.mycalendar_owner_account);
        }
    }
    /**
     * Fills only the display name, not the other cached fields, so it works without a prior
     * initMyCalendar call.
     */
    public static String getMyCalendarAccountDisplayName(Context context) {
        if (TextUtils.isEmpty(MyCalendarDisplayName)) {
            MyCalendarDisplayName = context.getResources().getString(R.string.mycalendar_display_name);
        }
        return MyCalendarDisplayName;
    }

    /**
     * Like the display-name getter, this loads only its own field on demand.
     */
    public static String getMyCalendarOwnerAccount(Context context) {
        if (TextUtils.isEmpty(MyCalendarOwnerAccount)) {
            MyCalendarOwnerAccount = context.getResources().getString(R.string.mycalendar_owner_account);
        }
        return MyCalendarOwnerAccount;
    }
}
