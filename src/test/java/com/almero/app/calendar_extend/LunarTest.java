/*
 * Robolectric tests of the solar-lunar converter, the Korean holiday lookups and the go-to-date
 * dialog, whose picker switches between solar and lunar entry. Conversion helpers build a
 * SkyLunarDate, run convertDate in one direction and render the result as year/[leap ]month/day or
 * year-month-day text. Dialog tests open the picker from the main menu, find its three
 * NumberPickers by walking the view tree and spin them as a user would. They then check the
 * companion date line, the lunar flag and the day the main screen moves to after OK. The default
 * zone is UTC, so Julian day numbers and dates agree.
 */
package com.almero.app.calendar_extend;

import static com.almero.app.calendar_extend.MainScreenTest.at;
import static com.almero.app.calendar_extend.MainScreenTest.rows;
import static com.almero.app.calendar_extend.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.almero.app.calendar_extend.datepicker.CalendarDatePicker;
import com.almero.app.calendar_extend.datepicker.CalendarDatePickerDialog;
import com.almero.app.calendar_extend.otherevent.HolidayData;
import com.almero.app.calendar_extend.otherevent.OtherEvent;
import com.android.calendarcommon.SkyLunarDate;
import com.android.calendarcommon.SkyLunarDateConvert;
import com.android.calendarcommon.Sun;

import junit.framework.AssertionFailedError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** Solar-lunar conversion, Korean holidays and the solar/lunar date picker. */
@RunWith(RobolectricTestRunner.class)
public class LunarTest {
    private Context context;

    @Before
    public void setUp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StubProvider.registerAll();
        context = RuntimeEnvironment.getApplication();
    }

    static String show(SkyLunarDate date) {
        // Leap months get a 'leap ' prefix, as in 2023/leap 2/1.
        return date.lunarYear + "/" + (date.isLeapMonth ? "leap " : "") + date.lunarMonth + "/" + date.lunarDay;
    }

    static String toLunar(int y, int m, int d) {
        // The false flag marks the fields as solar, and convertDate(date, true) converts solar to
        // lunar; a failed conversion fails the test right here.
        SkyLunarDate date = new SkyLunarDate((short) y, (byte) m, (byte) d, false);
        assertTrue(SkyLunarDateConvert.convertDate(date, true));
        return show(date);
    }

    static String toSolar(int y, int m, int d, boolean leap) {
        // Here the true flag marks lunar input, isLeapMonth picks the leap twin, and
        // convertDate(date, false) converts lunar to solar.
        SkyLunarDate date = new SkyLunarDate((short) y, (byte) m, (byte) d, true);
        date.isLeapMonth = leap;
        assertTrue(SkyLunarDateConvert.convertDate(date, false));
        return date.solarYear + "-" + date.solarMonth + "-" + date.solarDay;
    }

    @Test
    public void knownDatesConvertBothWaysIncludingALeapMonth() {
        assertEquals("2024/1/1", toLunar(2024, 2, 10));
        assertEquals("2024/8/15", toLunar(2024, 9, 17));
        // 2023 repeats its 2nd month: leap 2/1 is 22 March while the normal 2/1 is 20 February, as
        // the toSolar lines below check.
        assertEquals("2023/leap 2/1", toLunar(2023, 3, 22));
        assertEquals("2020/leap 4/1", toLunar(2020, 5, 23));
        assertEquals("2024-2-10", toSolar(2024, 1, 1, false));
        assertEquals("2023-3-22", toSolar(2023, 2, 1, true));
        assertEquals("2023-2-20", toSolar(2023, 2, 1, false));
        assertEquals("2025-1-29", toSolar(2025, 1, 1, false));
    }

    @Test
    public void conversionRangeIs1841To2099() {
        // 1841-01-23 is lunar 1841/1/1.
        assertEquals("1841/1/1", toLunar(1841, 1, 23));
        // 2099-12-31 is converted to lunar and back, and must return the same day.
        assertEquals("2099-12-31", toSolar(Integer.parseInt(toLunar(2099, 12, 31).split("/")[0]),
                Integer.parseInt(toLunar(2099, 12, 31).split("/")[1]),
                Integer.parseInt(toLunar(2099, 12, 31).split("/")[2]), false));
        for (int[] outside : new int[][] { { 1841, 1, 22 }, { 2100, 1, 1 } }) {
            try {
                toLunar(outside[0], outside[1], outside[2]);
                fail("converted " + Arrays.toString(outside));
            } catch (AssertionFailedError expected) {
            }
        }
    }

    @Test
    public void lunarMonthLengthsAndLeapMonths() {
        SkyLunarDate date = new SkyLunarDate((short) 2024, (byte) 1, (byte) 1, true);
        // The true flag makes 1/1 a lunar date; 2024's 1st month has 29 days, its 7th has 30, and
        // it has no leap month, reported as 0.
        assertEquals(29, date.getActualMaximum(SkyLunarDate.LUNARDAY));
        date.setlunar(SkyLunarDate.LUNARMONTH, 7);
        assertEquals(30, date.getActualMaximum(SkyLunarDate.LUNARDAY));
        assertEquals(0, date.getLeapMonth());
        // Day 30 of the 2nd month of 2023 is accepted, and that year's leap month is the 2nd.
        date = new SkyLunarDate((short) 2023, (byte) 2, (byte) 30, true);
        assertTrue(date.checkLeapMonth());
        assertEquals(2, date.getLeapMonth());
        // Leap 2/29 is the last day of 2023's leap month; the day after is 3/1.
        assertEquals("2023/leap 2/29", toLunar(2023, 4, 19));
        assertEquals("2023/3/1", toLunar(2023, 4, 20));
    }

    @Test
    public void stepsByDayAndYearAcrossALeapMonth() {
        // 2023's 2nd month has 30 days and its leap twin 29.
        SkyLunarDate date = new SkyLunarDate();
        // In setlunar the flag selects the leap month, as the 29-day maximum shows.
        date.setlunar((short) 2023, (byte) 2, (byte) 1, true);
        assertEquals(29, date.getActualMaximum(SkyLunarDate.LUNARDAY));
        // One day before leap 2/1 is the last day of the normal 2nd month, 2/30, which is solar 21
        // March.
        date.addlunar(SkyLunarDate.LUNARDAY, -1);
        assertEquals(toLunar(2023, 3, 21), show(date));
        assertEquals("2023/2/30", show(date));

        date.setlunar((short) 2023, (byte) 3, (byte) 1, false);
        // Stepping back from 3/1 lands in the leap month, not the normal one, and stepping forward
        // returns to 3/1.
        date.addlunar(SkyLunarDate.LUNARDAY, -1);
        assertEquals("2023/leap 2/29", show(date));
        date.addlunar(SkyLunarDate.LUNARDAY, 1);
        assertEquals("2023/3/1", show(date));

        date.setlunar((short) 2023, (byte) 2, (byte) 1, true);
        // A year step from leap 2/1 lands on the normal 2/1 of 2024, a year without a leap month.
        date.addlunar(SkyLunarDate.LUNARYEAR, 1);
        assertEquals("2024/2/1", show(date));
    }

    @Test
    public void monthPrinterBreaksTheLineAfterEachWeek() throws Exception {
        // printMonth is private and static, so it is called by reflection with a null receiver.
        Method printMonth = Sun.class.getDeclaredMethod("printMonth", int.class, int.class, int.class, int.class);
        printMonth.setAccessible(true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output goes to a buffer, and System.out is restored in finally even if the call throws.
        System.setOut(new PrintStream(printed, true));
        try {
            printMonth.invoke(null, 2024, 9, 30, 0);
        } finally {
            System.setOut(out);
        }
        // \R splits on any line break. Each day takes three characters plus a space, so 30 days
        // fill five lines, the last holding only 29 and 30.
        String[] lines = printed.toString().split("\\R");
        assertEquals(5, lines.length);
        assertEquals("  1   2   3   4   5   6   7 ", lines[0]);
        assertEquals(" 29  30 ", lines[4]);
    }

    @Test
    public void holidaysFallOnTheirDays() {
        // Each row holds a date, its expected solar title and its expected lunar title, with ""
        // meaning none.
        String[][] days = {
            { "2024-1-1", "New Year's Day", "" }, { "2024-3-1", "Independence Movement Day", "" },
            { "2024-5-5", "Children's Day", "" }, { "2024-6-6", "Memorial Day", "" },
            { "2024-8-15", "Liberation Day", "" }, { "2024-10-3", "National Foundation Day", "" },
            { "2024-10-9", "Hangul Day", "" }, { "2000-10-9", "", "" }, { "1990-10-9", "Hangul Day", "" },
            { "2024-12-25", "Christmas", "" }, { "2024-2-9", "", "Seollal holiday" },
            { "2024-2-10", "", "Seollal" }, { "2024-2-11", "", "Seollal holiday" },
            { "2024-5-15", "", "Buddha's Birthday" }, { "2024-9-16", "", "Chuseok holiday" },
            { "2024-9-17", "", "Chuseok" }, { "2024-9-18", "", "Chuseok holiday" },
            // Lunar 4/8 of 2020 is 30 April; leap 4/8 (30 May) is no holiday.
            { "2020-4-30", "", "Buddha's Birthday" }, { "2020-5-30", "", "" }, { "2024-9-19", "", "" },
        };
        for (String[] day : days) {
            // '2024-2-9' becomes {2024, 2, 9}, with the 1-based month that HolidayData expects.
            int[] date = Arrays.stream(day[0].split("-")).mapToInt(Integer::parseInt).toArray();
            assertEquals(day[0], day[1], HolidayData.getHolidaySolar_ko(context, date));
            assertEquals(day[0], day[2], HolidayData.getHolidayLunar_ko(context, date));
        }
    }

    @Test
    public void holidaysOfAMonth() {
        Time first = new Time("UTC");
        // Time months are zero-based, so this is 1 September 2024.
        first.set(1, 8, 2024);
        first.normalize(true);
        // Julian days use a zero GMT offset to match UTC; startDay..startDay + 29 covers all 30
        // days of September.
        int startDay = Time.getJulianDay(first.toMillis(true), 0);
        ArrayList<Event> events = new ArrayList<Event>();
        OtherEvent.getInstance().addHolidayEventForMonth(context, events, startDay, startDay + 29, first);
        List<String> found = new ArrayList<String>();
        for (Event e : events) {
            // Each title is paired with its day of month; lunar 8/14..8/16 fall on 16..18
            // September 2024.
            found.add(e.title + " " + (e.startDay - startDay + 1));
        }
        assertEquals(Arrays.asList("Chuseok holiday 16", "Chuseok 17", "Chuseok holiday 18"), found);
    }

    /**
     * Collects pickers depth-first in view order; the tests use indexes 0, 1 and 2 as year, month
     * and day.
     */
    static List<NumberPicker> pickers(View view, List<NumberPicker> found) {
        if (view instanceof NumberPicker) {
            found.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                pickers(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    /** Turns a picker to value as the user's spin would. */
    static void spin(CalendarDatePicker datePicker, NumberPicker picker, int value) {
        int old = picker.getValue();
        // setValue does not notify the picker's listener, so onValueChange is called by hand with
        // the old and new values.
        picker.setValue(value);
        datePicker.onValueChange(picker, old, value);
    }

    static String toggleWord(AlertDialog dialog) {
        // The toggle's first child shows the current mode, Solar or Lunar.
        LinearLayout toggle = dialog.findViewById(R.id.toggle);
        return ((TextView) toggle.getChildAt(0)).getText().toString();
    }

    /** Opens "go to date" from the main menu. */
    static AlertDialog goToDate(AllInOneActivity main) {
        shadowOf(main).clickMenuItem(R.id.date);
        // Idling the main looper lets the menu click show the dialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void goToALunarDateMovesTheListToItsSolarDay() throws Exception {
        AllInOneActivity main = start(at(2024, 9, 17, 12, 0));
        AlertDialog dialog = goToDate(main);
        CalendarDatePicker datePicker = dialog.findViewById(R.id.datePicker);
        assertFalse(datePicker.isLunarDate());
        assertEquals("Solar", toggleWord(dialog));
        // getMonth is zero-based, hence the + 1.
        assertEquals(Arrays.asList(2024, 9, 17), Arrays.asList(datePicker.getYear(), datePicker.getMonth() + 1,
                datePicker.getDayOfMonth()));
        List<NumberPicker> pickers = pickers(datePicker, new ArrayList<NumberPicker>());
        TextView line = null;
        // The companion line is the picker's TextView child and shows the same day in the other
        // calendar.
        for (int i = 0; i < datePicker.getChildCount(); i++) {
            if (datePicker.getChildAt(i) instanceof TextView) {
                line = (TextView) datePicker.getChildAt(i);
            }
        }
        // In solar mode the line shows the lunar date of 17 September 2024.
        assertEquals("Lunar 2024/8/15", line.getText().toString());

        dialog.findViewById(R.id.toggle).performClick();
        assertTrue(datePicker.isLunarDate());
        assertEquals("Lunar", toggleWord(dialog));
        // After the toggle the pickers hold lunar 2024/8/15 and the line shows the solar day.
        assertEquals(Arrays.asList(2024, 8, 15), Arrays.asList(pickers.get(0).getValue(),
                pickers.get(1).getValue(), pickers.get(2).getValue()));
        assertEquals("Solar 2024/9/17", line.getText().toString());

        // Year, then month, then day: lunar 2025/1/1 is 29 January 2025.
        spin(datePicker, pickers.get(0), 2025);
        spin(datePicker, pickers.get(1), 1);
        spin(datePicker, pickers.get(2), 1);
        assertEquals("Solar 2025/1/29", line.getText().toString());
        // The lunar flag stays 1 while lunar entry is on.
        assertEquals(1, datePicker.getLunarFlag());

        // OK moves the main screen to the solar day, whose only row is the Seollal holiday.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenTest.waitUntil(() -> "January 29, 2025".equals(
                MainScreenTest.header(main)));
        assertEquals(Arrays.asList("Holiday Seollal"), rows(main));
    }

    @Test
    public void okOnALunarMonthThatHasALeapTwinKeepsTheNormalMonth() throws Exception {
        AllInOneActivity main = start(at(2023, 1, 1, 12, 0));
        AlertDialog dialog = goToDate(main);
        CalendarDatePicker datePicker = dialog.findViewById(R.id.datePicker);
        List<NumberPicker> pickers = pickers(datePicker, new ArrayList<NumberPicker>());
        dialog.findViewById(R.id.toggle).performClick();
        // Lunar 2023/2/1 is picked without choosing the leap month.
        spin(datePicker, pickers.get(0), 2023);
        spin(datePicker, pickers.get(1), 2);
        spin(datePicker, pickers.get(2), 1);
        // Lunar 2023/2/1 is 20 February; the leap 2nd month that follows starts on 22 March.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the header to leave the start date before checking where it went.
        MainScreenTest.waitUntil(() -> !"January 1, 2023".equals(
                MainScreenTest.header(main)));
        assertEquals("February 20, 2023", MainScreenTest.header(main));
    }

    @Test
    public void aDialogRestoredAfterTheLunarToggleKeepsItsDate() throws Exception {
        AllInOneActivity main = start(at(2024, 9, 17, 12, 0));
        AlertDialog dialog = goToDate(main);
        dialog.findViewById(R.id.toggle).performClick();
        // State is saved after the toggle, while the picker holds lunar fields.
        Bundle state = dialog.onSaveInstanceState();
        // The new dialog starts at 1 January 2000 (month 0), so only the restored state can bring
        // back 17 September 2024.
        CalendarDatePickerDialog restored = new CalendarDatePickerDialog(main, main, 2000, 0, 1, true, true,
                false, false, "UTC");
        restored.onRestoreInstanceState(state);
        CalendarDatePicker datePicker = restored.getDatePicker();
        assertEquals(Arrays.asList(2024, 9, 17), Arrays.asList(datePicker.getYear(), datePicker.getMonth() + 1,
                datePicker.getDayOfMonth()));
    }

    @Test
    public void toggleGoesBackToSolarAndOkHandsOverTheSolarDate() throws Exception {
        AllInOneActivity main = start(at(2024, 9, 17, 12, 0));
        AlertDialog dialog = goToDate(main);
        CalendarDatePicker datePicker = dialog.findViewById(R.id.datePicker);
        List<NumberPicker> pickers = pickers(datePicker, new ArrayList<NumberPicker>());
        dialog.findViewById(R.id.toggle).performClick();
        // Day 30 is set first, then month 12: lunar 2024/8/30 becomes 12/30, but that month has
        // only 29 days.
        spin(datePicker, pickers.get(2), 30);
        spin(datePicker, pickers.get(1), 12);
        dialog.findViewById(R.id.toggle).performClick();
        assertEquals("Solar", toggleWord(dialog));
        // Lunar 2024/8/30 moved to month 12, which has 29 days, is held at the 29th: 28 January 2025.
        assertEquals(Arrays.asList(2025, 1, 28), Arrays.asList(datePicker.getYear(), datePicker.getMonth() + 1,
                datePicker.getDayOfMonth()));
        // Back in solar mode the lunar flag is 0.
        assertEquals(0, datePicker.getLunarFlag());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenTest.waitUntil(() -> "January 28, 2025".equals(
                MainScreenTest.header(main)));
        // 28 January 2025 is the last day of lunar month 12, which getHolidayLunar_ko names as the
        // Seollal holiday.
        assertEquals(Arrays.asList("Holiday Seollal holiday"), rows(main));
    }
}
