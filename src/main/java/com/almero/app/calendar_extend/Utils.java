package com.almero.app.calendar_extend;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.calendarcommon.Sun;

import java.util.Formatter;
import java.util.Locale;

public class Utils {

    public static boolean getConfigBool(Context c, int key) {
        return c.getResources().getBoolean(key);
    }

    /**
     * The device's time zone; the callback would run on a change of the calendar's own zone
     * setting, which this app does not have.
     */
    public static String getTimeZone(Context context, Runnable callback) {
        return Time.getCurrentTimezone();
    }

    /** Formats a date or time range in the zone of getTimeZone. */
    public static String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        return DateUtils.formatDateRange(context, f, startMillis, endMillis, flags,
                getTimeZone(context, null)).toString();
    }

    /** The beginTime extra of the intent, else now. */
    public static long timeFromIntentInMillis(Intent intent) {
        long millis = intent.getLongExtra("beginTime", -1);
        if (millis == -1) {
            millis = System.currentTimeMillis();
        }
        return millis;
    }

    /** Days of a month; month 1..12. */
    public static int getDays(int year, int month) {
        return Sun.getDays(year, month);
    }
}
