/*
 * Tests the month and year pickers, opened from the main screen or built straight from a beginTime
 * intent, and checks titles, bounds, day clamping and the result sent back. click(), fling() and
 * touch() act on the page the ViewSwitcher is currently showing, and the picked month returns a
 * beginTime to the main screen through receiveResult. The year screen hands its pick back to the
 * same month activity as a new intent, so the month screen's controller must be kept to deliver
 * it. Years stay within 1970 to 2036.
 */
package com.almero.app.calendar_extend;

import static com.almero.app.calendar_extend.MainScreenTest.at;
import static com.almero.app.calendar_extend.MainScreenTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.almero.app.calendar_extend.selectdate.SelectMonthActivity;
import com.almero.app.calendar_extend.selectdate.SelectYearActivity;
import com.almero.app.calendar_extend.selectdate.YearButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.TimeZone;

/** The month and year pickers, reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SelectDateTest {

    @Before
    public void setUp() {
        // Timestamps from at() and the expected results depend on the default zone, as on the main
        // screen.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StubProvider.registerAll();
    }

    static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    /** Clicks the view of the shown page (the switcher holds two) or of the title. */
    static void click(Activity activity, int id) {
        // Two pages live in the switcher, so ids are searched on the shown one; title arrows are
        // outside it and are found through the activity instead.
        View page = ((ViewSwitcher) activity.findViewById(
                activity instanceof SelectMonthActivity ? R.id.sm_switcher : R.id.sy_switcher)).getCurrentView();
        View view = page.findViewById(id);
        (view != null ? view : activity.findViewById(id)).performClick();
    }

    static SelectMonthActivity monthScreen(AllInOneActivity main) {
        // The month picker is reached through the main screen's menu, and its intent is reused to
        // build the activity.
        shadowOf(main).clickMenuItem(R.id.month);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(SelectMonthActivity.class, intent).setup().get();
    }

    /**
     * xy holds x,y pairs, one per pointer, and pointer ids follow their index; the event time is
     * down + at, so one gesture can share a single down time.
     */
    static MotionEvent touch(long down, long at, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, down + at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Sends down, a midpoint move and up 40 ms apart on y = 200; going from a larger x to a
     * smaller one (leftward) shows the next year, the reverse the previous.
     */
    static void fling(View view, float fromX, float toX) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, fromX, 200));
        view.dispatchTouchEvent(touch(down, 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 200));
        view.dispatchTouchEvent(touch(down, 40, MotionEvent.ACTION_UP, toX, 200));
    }

    @Test
    public void monthScreenPagesYearsAndThePickedMonthMovesTheList() throws Exception {
        AllInOneActivity main = start(at(2024, 3, 31, 12, 0));
        SelectMonthActivity month = monthScreen(main);
        assertEquals("2024", title(month));

        click(month, R.id.title_right_arrow);
        assertEquals("2025", title(month));
        click(month, R.id.title_left_arrow);
        click(month, R.id.title_left_arrow);
        assertEquals("2023", title(month));

        // month_btn_02 stands for February.
        click(month, R.id.month_btn_02);
        assertTrue(month.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(month).getResultCode());
        Intent result = shadowOf(month).getResultIntent();
        // 31 March moved to February 2023 is clamped to the 28th.
        assertEquals(at(2023, 2, 28, 12, 0), result.getLongExtra("beginTime", 0));

        // Handing the result to the main screen must move its list to the chosen day, seen once
        // the header changes.
        shadowOf(main).receiveResult(new Intent(main, SelectMonthActivity.class), Activity.RESULT_OK, result);
        MainScreenTest.waitUntil(() -> "February 28, 2023".equals(
                MainScreenTest.header(main)));
    }

    @Test
    public void yearsStayWithin1970And2036AndTheDayIsClampedToTheMonth() throws Exception {
        Intent intent = new Intent().putExtra("beginTime", at(2036, 3, 31, 0, 0));
        SelectMonthActivity month = Robolectric.buildActivity(SelectMonthActivity.class, intent).setup().get();
        // 2036 is the upper bound, so the right arrow leaves the title unchanged.
        click(month, R.id.title_right_arrow);
        assertEquals("2036", title(month));
        click(month, R.id.month_btn_02);
        // 31 March 2036 picked as February clamps to the 29th because 2036 is a leap year; 2035
        // below gives the 28th.
        assertEquals(at(2036, 2, 29, 0, 0), shadowOf(month).getResultIntent().getLongExtra("beginTime", 0));
        // A leftward fling at the upper bound keeps 2036, while a rightward one goes back to 2035.
        fling(month.findViewById(R.id.sm_switcher), 300, 20);
        assertEquals("2036", title(month));
        fling(month.findViewById(R.id.sm_switcher), 20, 300);
        assertEquals("2035", title(month));
        click(month, R.id.month_btn_02);
        assertEquals(at(2035, 2, 28, 0, 0), shadowOf(month).getResultIntent().getLongExtra("beginTime", 0));

        intent = new Intent().putExtra("beginTime", at(1970, 6, 1, 0, 0));
        month = Robolectric.buildActivity(SelectMonthActivity.class, intent).setup().get();
        // 1970 is the lower bound, so the left arrow has no effect.
        click(month, R.id.title_left_arrow);
        assertEquals("1970", title(month));

        // The year screen shows a decade, "1970 ~ 1979", and cannot page before it.
        SelectYearActivity year = Robolectric.buildActivity(SelectYearActivity.class, intent).setup().get();
        assertEquals("1970 ~ 1979", title(year));
        click(year, R.id.title_left_arrow);
        assertEquals("1970 ~ 1979", title(year));
    }

    @Test
    public void pinchOpensTheYearScreenWhosePickedYearComesBackToTheMonthScreen() throws Exception {
        AllInOneActivity main = start(at(2024, 3, 31, 12, 0));
        shadowOf(main).clickMenuItem(R.id.month);
        // The controller is kept so the year screen's pick can be delivered later as a new intent
        // to this same activity.
        ActivityController<SelectMonthActivity> monthController = Robolectric.buildActivity(
                SelectMonthActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        SelectMonthActivity month = monthController.get();
        View page = month.findViewById(R.id.sm_switcher);
        long down = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(touch(down, 0, MotionEvent.ACTION_DOWN, 50, 200));
        // A second pointer at index 1 goes down; the move then shrinks the gap from about 224 px
        // ((50,200)-(250,300)) to about 117 px ((100,220)-(200,280)), which must open the year
        // screen.
        page.dispatchTouchEvent(touch(down, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 300));
        page.dispatchTouchEvent(touch(down, 20, MotionEvent.ACTION_MOVE, 100, 220, 200, 280));
        Intent toYear = shadowOf(month).getNextStartedActivity();
        assertEquals(SelectYearActivity.class.getName(), toYear.getComponent().getClassName());

        SelectYearActivity year = Robolectric.buildActivity(SelectYearActivity.class, toYear).setup().get();
        // 2024 falls in the decade 2020 to 2029.
        assertEquals("2020 ~ 2029", title(year));
        fling(year.findViewById(R.id.sy_switcher), 300, 20);
        // The last page stops at 2036, so seven cells are used: cell 06 (2036) is shown and cell
        // 07 is hidden.
        assertEquals("2030 ~ 2036", title(year));
        View shown = ((ViewSwitcher) year.findViewById(R.id.sy_switcher)).getCurrentView();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.year_btn_06).getVisibility());
        assertEquals(View.INVISIBLE, shown.findViewById(R.id.year_btn_07).getVisibility());
        click(year, R.id.title_right_arrow);
        assertEquals("2030 ~ 2036", title(year));

        // Cell 04 on this page is 2034.
        click(year, R.id.year_btn_04);
        Intent back = shadowOf(year).getNextStartedActivity();
        assertEquals(SelectMonthActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP sends the pick back to the existing month screen rather than stacking a new
        // one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        monthController.newIntent(back);
        assertEquals("2034", title(month));

        click(month, R.id.month_btn_05);
        Intent result = shadowOf(month).getResultIntent();
        // The May pick keeps the 31st and the 12:00 time from the day first shown.
        assertEquals(at(2034, 5, 31, 12, 0), result.getLongExtra("beginTime", 0));
        shadowOf(main).receiveResult(new Intent(main, SelectMonthActivity.class), Activity.RESULT_OK, result);
        MainScreenTest.waitUntil(() -> "May 31, 2034".equals(
                MainScreenTest.header(main)));
    }

    @Test
    public void aYearCellMadeInCodeTakesTheSizeOfAnInflatedOne() {
        Context context = RuntimeEnvironment.getApplication();
        YearButton inflated = LayoutInflater.from(context).inflate(R.layout.selectyear_view, null)
                .findViewById(R.id.year_btn_00);
        YearButton made = new YearButton(context);
        made.setViewText("2024");
        for (YearButton cell : new YearButton[] { inflated, made }) {
            cell.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        }
        assertTrue(inflated.getMeasuredWidth() > 0);
        assertEquals(inflated.getMeasuredWidth(), made.getMeasuredWidth());
        assertEquals(inflated.getMeasuredHeight(), made.getMeasuredHeight());
    }
}
