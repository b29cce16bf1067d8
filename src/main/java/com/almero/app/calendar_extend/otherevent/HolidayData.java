/*
 * Maps one solar date to a Korean holiday title, either by fixed solar month and day or by
 * converting the date to lunar first. Titles come from string array resources, so each index
 * returned must match the order of its array.
 */
package com.almero.app.calendar_extend.otherevent;

import android.content.Context;

import com.almero.app.calendar_extend.R;
import com.android.calendarcommon.SkyLunarDate;
import com.android.calendarcommon.SkyLunarDateConvert;
import com.android.calendarcommon.SkyLunarTable;

/**
 * Korean holidays of one day, with the titles and array indexes that addHolidayEventForMonth uses.
 */
public class HolidayData {

    /** The solar holiday of date {year, month 1..12, day}, or "". */
    public static String getHolidaySolar_ko(Context context, int[] date) {
        String[] list = context.getResources().getStringArray(R.array.holiday_solar_ko);
        int month = date[1];
        int day = date[2];
        if (month == 1 && day == 1) return list[0];
        if (month == 3 && day == 1) return list[1];
        if (month == 5 && day == 5) return list[2];
        if (month == 6 && day == 6) return list[3];
        if (month == 8 && day == 15) return list[4];
        if (month == 10 && day == 3) return list[5];
        // Example: 2000-10-09 gives "" because the year lies in 1991..2012, while 1990-10-09 and
        // 2024-10-09 give list[6].
        if (month == 10 && day == 9 && (date[0] < 1991 || date[0] > 2012)) return list[6];
        if (month == 12 && day == 25) return list[7];
        return "";
    }

    /** The lunar holiday that falls on solar date {year, month 1..12, day}, or "". */
    public static String getHolidayLunar_ko(Context context, int[] date) {
        String[] list = context.getResources().getStringArray(R.array.holiday_lunar_ko);
        // The false flag marks the fields as solar; convertDate(..., true) then fills the lunar
        // fields.
        SkyLunarDate lunar = new SkyLunarDate((short) date[0], (byte) date[1], (byte) date[2], false);
        SkyLunarDateConvert.convertDate(lunar, true);
        // A leap month repeats a month number, so leap 4/8 of 2020 is not Buddha's Birthday.
        if (lunar.isLeapMonth) {
            return "";
        }
        int month = lunar.lunarMonth;
        int day = lunar.lunarDay;
        if (month == 1 && day == 1) return list[0];
        if (month == 1 && day == 2) return list[1];
        // The last day of month 12, the eve of lunar New Year, is day 29 when getLunarMax returns
        // 1 and day 30 when it returns 2; 2024-02-09 hits this case.
        if (month == 12) {
            int max = SkyLunarTable.getLunarMax(lunar.lunarYear, 12);
            if ((max == 1 && day == 29) || (max == 2 && day == 30)) return list[1];
        }
        if (month == 4 && day == 8) return list[2];
        if (month == 8 && day == 15) return list[3];
        if (month == 8 && (day == 14 || day == 16)) return list[4];
        return "";
    }
}
