/*
 * Tests the main day screen end to end by seeding stub calendar, contacts and to-do providers and
 * then reading what the list, its dialogs and its started intents show. Each test first uses the
 * insert helpers and switches() to fill providers and preferences, then calls start() to launch
 * the main activity on a given day, and finally checks rows(), tap(), longPress() or the settings
 * screen. setUp pins the default time zone to UTC before at() is called, so every timestamp and
 * every expected clock text is read in UTC.
 */
package com.almero.app.calendar_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.SwitchPreference;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almero.app.calendar_extend.addcalendar.MyCalendar;
import com.almero.app.calendar_extend.eventlist.EventListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** The main screen: the day's list through EventLoader and OtherEvent, its taps, long press and settings. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ContentResolver cr;

    @Before
    public void setUp() {
        // at() and the activity both read the default zone, so fixing it here keeps day boundaries
        // and times like "9:30 AM" the same on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StubProvider.registerAll();
        // Every helper inserts through this resolver, so the rows land in the stub providers
        // registered on the line before.
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * Builds epoch millis from a 1-based month, so at(2024, 9, 17, 12, 0) sets Calendar month 8
     * (September); clear() zeroes seconds and millis so equal arguments always give equal values.
     */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * The owner string serves as both the display name and the owner account, and the access level
     * decides which long-press actions tests expect; no account type is put, and the new row id is
     * parsed from the returned URI.
     */
    long calendar(String owner, int accessLevel) {
        ContentValues v = new ContentValues();
        v.put(Calendars.CALENDAR_DISPLAY_NAME, owner);
        v.put(Calendars.OWNER_ACCOUNT, owner);
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        return ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, v));
    }

    /**
     * Location and description are derived from the title, e.g. "Review" gives "Review room" and
     * "About Review", which the event info test asserts.
     */
    long event(long calendarId, String title, long start, long end, boolean allDay, String organizer) {
        ContentValues v = new ContentValues();
        v.put(Events.CALENDAR_ID, calendarId);
        v.put(Events.TITLE, title);
        v.put(Events.DTSTART, start);
        v.put(Events.DTEND, end);
        v.put(Events.ALL_DAY, allDay ? 1 : 0);
        v.put(Events.ORGANIZER, organizer);
        v.put(Events.EVENT_LOCATION, title + " room");
        v.put(Events.DESCRIPTION, "About " + title);
        return ContentUris.parseId(cr.insert(Events.CONTENT_URI, v));
    }

    /**
     * A lunarMark of 0 stores a plain contact event; any other value uses the lunar mimetype and
     * keeps the mark in data4 (tests use 1 for a plain lunar date and 2 for a leap-month one).
     */
    void contactDate(long contactId, String name, String date, int type, int lunarMark, String accountType) {
        ContentValues v = new ContentValues();
        v.put("mimetype", lunarMark == 0 ? "vnd.android.cursor.item/contact_event" : "vnd.almero.cursor.item/lunar_event");
        v.put("data1", date);
        v.put("data2", type);
        v.put("data4", lunarMark);
        v.put("contact_id", contactId);
        v.put("display_name", name);
        v.put("account_type", accountType);
        // The "user" + id source id is what the social birthday tap passes on, e.g. contact 8
        // gives "user8".
        v.put("sourceid", "user" + contactId);
        cr.insert(ContactsContract.Data.CONTENT_URI, v);
        // A matching contacts row with lookup key "key" + id lets a birthday tap build a lookup
        // URI such as ".../lookup/key7/7".
        ContentValues c = new ContentValues();
        c.put("_id", contactId);
        c.put("lookup", "key" + contactId);
        cr.insert(ContactsContract.Contacts.CONTENT_URI, c);
    }

    /**
     * deleted is stored as given, so a test can add a task with 1 that must not appear.
     */
    void todo(long id, String title, long due, int deleted) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("title", title);
        v.put("due", due);
        v.put("deleted", deleted);
        cr.insert(Uri.parse("content://com.almero.app.skytodo/tasks"), v);
    }

    /**
     * commit() writes synchronously, so the three display switches are stored before the next
     * start() reads them.
     */
    static void switches(boolean contacts, boolean facebook, boolean todo) {
        GeneralPreferences.getSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("preferences_display_contact_event", contacts)
                .putBoolean("preferences_display_facebook_birthday", facebook)
                .putBoolean("preferences_display_todo", todo).commit();
    }

    /**
     * The beginTime extra picks the day the list opens on; start() returns only after
     * Start.waitForList, so rows() can be read right away.
     */
    static AllInOneActivity start(long beginTime) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AllInOneActivity.class);
        intent.putExtra("beginTime", beginTime);
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class, intent).setup().get();
        Start.waitForList(activity);
        return activity;
    }

    /**
     * Polls up to 500 times, idling the main looper and sleeping 10 ms each round (about 5 s),
     * then fails through the final assert if the condition never held.
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The list's header: the day shown. */
    static String header(AllInOneActivity activity) {
        return ((TextView) activity.findViewById(R.id.focus_date)).getText().toString();
    }

    static EventListView list(AllInOneActivity activity) {
        return activity.findViewById(R.id.events_list);
    }

    /** Each row as the adapter shows it: time or label, AM/PM when shown, title. */
    static List<String> rows(AllInOneActivity activity) {
        // Rows are built from the adapter, not from the list's children, so rows that have not
        // been laid out are read too.
        ListView list = list(activity);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so no recycled view carries
            // text over from another position.
            View row = adapter.getView(i, null, list);
            StringBuilder s = new StringBuilder();
            // Texts are joined in this fixed order, skipping hidden or empty views: "9:30", "AM"
            // and "Standup" give "9:30 AM Standup", while a 24-hour row hides both labels and
            // gives "00:30 Midnight".
            for (int id : new int[] { R.id.when, R.id.am, R.id.pm, R.id.title, R.id.no_item }) {
                TextView t = row.findViewById(id);
                if (t != null && t.getVisibility() == View.VISIBLE && t.length() > 0) {
                    s.append(s.length() > 0 ? " " : "").append(t.getText());
                }
            }
            rows.add(s.toString());
        }
        return rows;
    }

    static void tap(AllInOneActivity activity, int position) {
        EventListView list = list(activity);
        // The position is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static AlertDialog longPress(AllInOneActivity activity, int position) {
        EventListView list = list(activity);
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        // Resetting first means a null return shows that this long press opened no dialog at all,
        // as the holiday test expects.
        ShadowAlertDialog.reset();
        // The listener is called directly with a null view, so only the position can decide which
        // menu appears.
        listener.onItemLongClick(list, null, position, position);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static List<String> labels(AlertDialog dialog) {
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Labels are the adapter items' toString() values, in the order the dialog lists them.
            labels.add(dialog.getListView().getAdapter().getItem(i).toString());
        }
        return labels;
    }

    @Test
    public void startShowsTheDaysEventsHolidayBirthdayAndTodo() throws Exception {
        // Contact dates and to-dos are on while social birthdays are off.
        switches(true, false, true);
        long cal = calendar("me@local", Calendars.CAL_ACCESS_OWNER);
        event(cal, "Standup", at(2024, 9, 17, 9, 30), at(2024, 9, 17, 10, 0), false, "me@local");
        event(cal, "Review", at(2024, 9, 17, 15, 0), at(2024, 9, 17, 16, 0), false, "me@local");
        // The all-day event is expected before the timed ones, and the event on the 18th must not
        // show on the 17th.
        event(cal, "Trip", at(2024, 9, 17, 0, 0), at(2024, 9, 18, 0, 0), true, "me@local");
        event(cal, "Tomorrow", at(2024, 9, 18, 9, 0), at(2024, 9, 18, 10, 0), false, "me@local");
        // The lunar-marked date (mark 1) is expected to show as a birthday on this solar day.
        contactDate(7, "Kim", "1985-08-15", 3, 1, "com.google");
        todo(42, "Buy gifts", at(2024, 9, 17, 18, 0), 0);

        AllInOneActivity activity = start(at(2024, 9, 17, 12, 0));

        assertEquals("September 17, 2024", header(activity));
        assertEquals(Arrays.asList("All day Trip", "9:30 AM Standup", "3:00 PM Review", "Holiday Chuseok",
                "Birthday Kim", "To-do Buy gifts"), rows(activity));
        // calendar() puts no account type, so this single match is the local calendar the app adds
        // at start.
        assertEquals(1, countLocalCalendars());
    }

    int countLocalCalendars() {
        // Counts calendars whose account type equals MyCalendar.ACCOUNT_TYPE, closing the cursor
        // before returning.
        Cursor c = cr.query(Calendars.CONTENT_URI, null, Calendars.ACCOUNT_TYPE + "=?",
                new String[] { MyCalendar.ACCOUNT_TYPE }, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void localCalendarIsAddedOnceHoweverOftenTheAppStarts() throws Exception {
        // Starting twice on the same day checks that the second launch does not insert another
        // local calendar.
        start(at(2024, 9, 17, 12, 0));
        start(at(2024, 9, 17, 12, 0));
        assertEquals(1, countLocalCalendars());
        assertTrue(MyCalendar.getMyCalendarID(RuntimeEnvironment.getApplication()) > 0);
    }

    @Test
    public void tapOnAnEventOpensItsInfoScreen() throws Exception {
        long cal = calendar("me@local", Calendars.CAL_ACCESS_OWNER);
        long id = event(cal, "Review", at(2024, 9, 17, 15, 0), at(2024, 9, 17, 16, 0), false, "me@local");
        AllInOneActivity activity = start(at(2024, 9, 17, 12, 0));

        tap(activity, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The tap must open the info screen for this event's own URI, built from the id the insert
        // returned.
        assertEquals(EventInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(Events.CONTENT_URI, id), intent.getData());

        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class, intent).setup().get();
        assertEquals("Review", ((TextView) info.findViewById(R.id.title)).getText().toString());
        assertEquals("Review room", ((TextView) info.findViewById(R.id.where)).getText().toString());
        assertEquals("About Review", ((TextView) info.findViewById(R.id.description)).getText().toString());
        String when = ((TextView) info.findViewById(R.id.when_datetime)).getText().toString();
        // Only the date and both clock times are checked, so the exact separator in the time range
        // does not matter.
        assertTrue(when, when.contains("September 17, 2024") && when.contains("3:00") && when.contains("4:00"));
    }

    @Test
    public void tapsOnHolidayContactFacebookAndTodoItems() throws Exception {
        // All three switches are on, so the holiday, both birthdays and the to-do each get a row.
        switches(true, true, true);
        contactDate(7, "Kim", "1980-09-17", 3, 0, "com.google");
        contactDate(8, "Lee", "1981-09-17", 3, 0, "com.almero.sns.socialplus.facebook");
        todo(42, "Buy gifts", at(2024, 9, 17, 18, 0), 0);
        AllInOneActivity activity = start(at(2024, 9, 17, 12, 0));
        assertEquals(Arrays.asList("Holiday Chuseok", "Birthday Kim", "Birthday Lee", "To-do Buy gifts"), rows(activity));

        tap(activity, 0);
        // The holiday row starts nothing when tapped.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(activity, 1);
        Intent contact = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("content://com.android.contacts/contacts/lookup/key7/7", contact.getData().toString());
        tap(activity, 2);
        Intent feed = shadowOf(activity).getNextStartedActivity();
        // A birthday from the social account type opens its feed, not the contact card, and passes
        // the contact's source id.
        assertEquals("com.almero.sns.action.FACEBOOK.FEEDS", feed.getAction());
        assertEquals("user8", feed.getStringExtra("user_id"));
        tap(activity, 3);
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.almero.app.skytodo.detailview.DetailViewActivity", detail.getComponent().getClassName());
        // The task id reaches the detail screen as the string "42", not as a long.
        assertEquals("42", detail.getStringExtra("detailview_taskid"));
    }

    @Test
    public void longPressOffersActionsByAccessLevelAndDeleteReloadsTheList() throws Exception {
        long own = calendar("me@local", Calendars.CAL_ACCESS_OWNER);
        // Contributor access while another person is the organizer is expected to offer Delete but
        // not Edit.
        long shared = calendar("team@local", Calendars.CAL_ACCESS_CONTRIBUTOR);
        long readOnly = calendar("holidays@local", Calendars.CAL_ACCESS_READ);
        event(own, "Mine", at(2024, 3, 4, 8, 0), at(2024, 3, 4, 9, 0), false, "me@local");
        event(shared, "Theirs", at(2024, 3, 4, 10, 0), at(2024, 3, 4, 11, 0), false, "boss@local");
        event(readOnly, "Read only", at(2024, 3, 4, 12, 0), at(2024, 3, 4, 13, 0), false, "x@local");
        AllInOneActivity activity = start(at(2024, 3, 4, 12, 0));

        assertEquals(Arrays.asList("View event", "Edit event", "Delete event"), labels(longPress(activity, 0)));
        assertEquals(Arrays.asList("View event", "Delete event"), labels(longPress(activity, 1)));
        assertEquals(Arrays.asList("View event"), labels(longPress(activity, 2)));

        AlertDialog dialog = longPress(activity, 0);
        // Item 1 of the owner's menu is Edit and must start an ACTION_EDIT intent.
        shadowOf(dialog).clickOnItem(1);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());

        dialog = longPress(activity, 0);
        shadowOf(dialog).clickOnItem(2);
        // The list reloads after Delete without blocking, so the test polls until the owner's
        // event is gone and two rows remain.
        waitUntil(() -> rows(activity).size() == 2);
        assertEquals(Arrays.asList("10:00 AM Theirs", "12:00 PM Read only"), rows(activity));
    }

    @Test
    @Config(qualifiers = "ar-rEG")
    public void longPressUnderArabicDigitsOrWithItsCalendarGone() throws Exception {
        long own = calendar("me@local", Calendars.CAL_ACCESS_OWNER);
        event(own, "Mine", at(2024, 3, 4, 8, 0), at(2024, 3, 4, 9, 0), false, "me@local");
        AllInOneActivity activity = start(at(2024, 3, 4, 12, 0));
        assertEquals(Arrays.asList("View event", "Edit event", "Delete event"), labels(longPress(activity, 0)));

        // Deleting the event's calendar is expected to leave only View in the menu.
        cr.delete(ContentUris.withAppendedId(Calendars.CONTENT_URI, own), null, null);
        assertEquals(Arrays.asList("View event"), labels(longPress(activity, 0)));
    }

    @Test
    public void holidayHasNoLongPressMenu() throws Exception {
        // No switches are set here, yet the holiday row still shows.
        AllInOneActivity activity = start(at(2024, 12, 25, 12, 0));
        assertEquals(Arrays.asList("Holiday Christmas"), rows(activity));
        assertNull(longPress(activity, 0));
    }

    @Test
    public void emptyDayShowsThePlaceholderThatCreatesAnEvent() throws Exception {
        AllInOneActivity activity = start(at(2024, 3, 5, 14, 20));
        assertEquals(Arrays.asList("No events. Tap to add an event."), rows(activity));
        // The placeholder row must fill the whole list height.
        View row = list(activity).getChildAt(0);
        assertEquals(list(activity).getHeight(), row.getHeight());

        tap(activity, 0);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, create.getAction());
        assertEquals(Events.CONTENT_URI, create.getData());
        // The new-event intent keeps the exact time the screen was started with, 14:20, not the
        // start of the day.
        assertEquals(at(2024, 3, 5, 14, 20), create.getLongExtra("beginTime", 0));
    }

    @Test
    public void timesShowIn12HourFormWithALabelOr24HourForm() throws Exception {
        long cal = calendar("me@local", Calendars.CAL_ACCESS_OWNER);
        // 00:30 is expected as "12:30 AM" and 12:15 as "12:15 PM" in 12-hour form.
        event(cal, "Midnight", at(2024, 3, 4, 0, 30), at(2024, 3, 4, 1, 0), false, "me@local");
        event(cal, "Noon", at(2024, 3, 4, 12, 15), at(2024, 3, 4, 13, 0), false, "me@local");
        event(cal, "Late", at(2024, 3, 4, 23, 5), at(2024, 3, 4, 23, 30), false, "me@local");
        assertEquals(Arrays.asList("12:30 AM Midnight", "12:15 PM Noon", "11:05 PM Late"),
                rows(start(at(2024, 3, 4, 12, 0))));

        // Once the system setting reads "24", a fresh start shows "00:30" with no AM/PM label.
        Settings.System.putString(cr, Settings.System.TIME_12_24, "24");
        assertEquals(Arrays.asList("00:30 Midnight", "12:15 Noon", "23:05 Late"), rows(start(at(2024, 3, 4, 12, 0))));
    }

    @Test
    public void contactDatesBySolarOrLunarDateAndLeapMonth() throws Exception {
        switches(true, false, false);
        contactDate(1, "Solar", "1990-03-22", 3, 0, "com.google");
        // A date without a year ("--03-22") with type 1 is labelled as an anniversary, not a
        // birthday.
        contactDate(2, "NoYear", "--03-22", 1, 0, "com.google");
        contactDate(3, "LeapBorn", "1990-02-01", 3, 2, "com.google");
        contactDate(4, "PlainBorn", "1990-02-01", 3, 1, "com.google");
        // A birth date after the shown day (2030 against 2023) must not produce a row.
        contactDate(5, "Future", "2030-03-22", 3, 0, "com.google");
        // 2023-03-22 is lunar 2023/leap 2/1: the leap-month birthday falls there, the plain one not.
        assertEquals(Arrays.asList("Birthday LeapBorn", "Anniversary NoYear", "Birthday Solar"),
                rows(start(at(2023, 3, 22, 12, 0))));
        // 2023-02-20 is lunar 2023/2/1.
        assertEquals(Arrays.asList("Birthday PlainBorn"), rows(start(at(2023, 2, 20, 12, 0))));

        // With contact dates switched off, the same day falls back to the placeholder.
        switches(false, false, false);
        assertEquals(Arrays.asList("No events. Tap to add an event."), rows(start(at(2023, 3, 22, 12, 0))));
    }

    @Test
    public void todosOnlyOnTheirDueDayAndNotDeleted() throws Exception {
        switches(false, false, true);
        // Only tasks due on the shown day count: 23:00 the day before and 00:30 the day after are
        // both left out.
        todo(1, "Due", at(2024, 3, 4, 23, 0), 0);
        todo(2, "Yesterday", at(2024, 3, 3, 23, 0), 0);
        todo(3, "Tomorrow", at(2024, 3, 5, 0, 30), 0);
        todo(4, "Deleted", at(2024, 3, 4, 9, 0), 1);
        // An empty title is shown as "(No title)".
        todo(5, "", at(2024, 3, 4, 10, 0), 0);
        assertEquals(Arrays.asList("To-do (No title)", "To-do Due"), rows(start(at(2024, 3, 4, 12, 0))));
    }

    @Test
    public void settingsScreenSwitchesTurnOnTheirItems() throws Exception {
        todo(1, "Water plants", at(2024, 3, 4, 9, 0), 0);
        AllInOneActivity activity = start(at(2024, 3, 4, 12, 0));
        // No switches were set, so to-dos are hidden by default.
        assertFalse(rows(activity).contains("To-do Water plants"));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        GeneralPreferences settings = Robolectric.buildActivity(GeneralPreferences.class, intent).setup().get();
        for (String key : new String[] { "preferences_display_contact_event",
                "preferences_display_facebook_birthday", "preferences_display_todo" }) {
            // All three display switches start unchecked on the settings screen.
            assertFalse(((SwitchPreference) settings.findPreference(key)).isChecked());
        }
        ((SwitchPreference) settings.findPreference("preferences_display_todo")).setChecked(true);

        // Checking the switch on the settings screen is enough for a fresh start to show the
        // to-do.
        assertTrue(rows(start(at(2024, 3, 4, 12, 0))).contains("To-do Water plants"));
    }
}
