/*
 * Robolectric tests that drive the NFC and file imports end to end. An activity receives calendar
 * text and lists calendars in a dialog when there is more than one to choose from. It then starts
 * a service whose intent carries the chosen calendar's id, and the service writes the events,
 * stops itself and opens EventInfoActivity on the last event saved. Helpers insert calendar rows,
 * build the incoming intents and flatten Events rows into pipe-joined strings, so each test
 * compares whole rows. The default zone is UTC, so the asserted epoch milliseconds are UTC
 * midnights and clock times.
 */
package com.almero.app.calendar_extend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.almero.app.calendar_extend.addcalendar.MyCalendar;
import com.almero.app.calendar_extend.nfc.NfcHandleActivity;
import com.almero.app.calendar_extend.nfc.NfcHandleService;
import com.almero.app.calendar_extend.vcalendar.VcalendarActivity;
import com.almero.app.calendar_extend.vcalendar.VcalendarService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/** NFC and vCalendar import into a chosen calendar, and the local calendar. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private Application app;
    private ContentResolver cr;

    /**
     * Four events: an all-day one, a weekly timed one with location and description, one with no
     * DTEND and one whose DTSTART is no date; the NFC import keeps only the first two.
     */
    static final String ICAL = String.join("\r\n",
            "BEGIN:VCALENDAR", "VERSION:2.0",
            "BEGIN:VEVENT", "SUMMARY:Holiday trip", "DTSTART:20240917", "DTEND:20240919", "END:VEVENT",
            "BEGIN:VEVENT", "SUMMARY:Yoga", "LOCATION:Gym", "DESCRIPTION:Bring a mat",
            "DTSTART:20240920T093000Z", "DTEND:20240920T103000Z", "RRULE:FREQ=WEEKLY;COUNT=3", "END:VEVENT",
            "BEGIN:VEVENT", "SUMMARY:No end", "DTSTART:20240921T093000Z", "END:VEVENT",
            "BEGIN:VEVENT", "SUMMARY:Bad start", "DTSTART:tomorrow", "DTEND:20240921T103000Z", "END:VEVENT",
            "END:VCALENDAR", "");

    /**
     * vCalendar 1.0 text with a quoted-printable SUMMARY split by a soft break and a 1.0-style
     * RRULE, followed by an all-day event.
     */
    static final String VCAL = String.join("\r\n",
            "BEGIN:VCALENDAR", "VERSION:1.0",
            "BEGIN:VEVENT", "SUMMARY;ENCODING=QUOTED-PRINTABLE:Team =", "meeting =E2=98=95",
            "DTSTART:20240902T090000Z", "DTEND:20240902T100000Z", "RRULE:W1 MO WE #4", "END:VEVENT",
            "BEGIN:VEVENT", "SUMMARY:Launch", "DTSTART:20240910", "DTEND:20240911", "END:VEVENT",
            "END:VCALENDAR", "");

    @Before
    public void setUp() {
        // With UTC, all-day starts land on whole days: 1726531200000 ms is 19983 days, 2024-09-17.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        StubProvider.registerAll();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
    }

    long calendar(String name, String account, int accessLevel) {
        ContentValues v = new ContentValues();
        v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
        v.put(Calendars.OWNER_ACCOUNT, name.toLowerCase() + "@example.com");
        v.put(Calendars.ACCOUNT_NAME, account);
        v.put(Calendars.ACCOUNT_TYPE, "com.google");
        v.put(Calendars.CALENDAR_ACCESS_LEVEL, accessLevel);
        return ContentUris.parseId(cr.insert(Calendars.CONTENT_URI, v));
    }

    /**
     * Wraps the payload as a single text/calendar MIME record, in the shape an NDEF_DISCOVERED
     * intent delivers.
     */
    static Intent nfcIntent(String payload) {
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/calendar",
                payload.getBytes(StandardCharsets.UTF_8)));
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
        return intent;
    }

    /** The rows of the calendar's dialog as shown: name and account. */
    static List<String> dialogRows(AlertDialog dialog) {
        ListAdapter adapter = dialog.getListView().getAdapter();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is built through the adapter and read through its two text views.
            View row = adapter.getView(i, null, dialog.getListView());
            rows.add(((TextView) row.findViewById(R.id.calendar_name)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.account_name)).getText());
        }
        return rows;
    }

    /** Runs the service as the system would, until it opens the newest event and stops. */
    Intent runService(Class<? extends Service> service, Intent intent) throws InterruptedException {
        // Waiting until the service calls stopSelf lets it finish before any event is read; the
        // result is the next activity the application was asked to start.
        Service s = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
        MainScreenTest.waitUntil(() -> shadowOf(s).isStoppedBySelf());
        return shadowOf(app).getNextStartedActivity();
    }

    List<String> events(long calendarId) {
        // Columns are read as strings, so a null column appears as 'null' and ALL_DAY as '0' or
        // '1'; ordering by _ID keeps insertion order.
        Cursor c = cr.query(Events.CONTENT_URI, new String[] { Events.TITLE, Events.ALL_DAY, Events.DTSTART,
                Events.DTEND, Events.RRULE, Events.DURATION, Events.EVENT_LOCATION, Events.DESCRIPTION },
                Events.CALENDAR_ID + "=?", new String[] { Long.toString(calendarId) }, Events._ID);
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                s.append(i > 0 ? "|" : "").append(c.getString(i));
            }
            rows.add(s.toString());
        }
        c.close();
        return rows;
    }

    @Test
    public void nfcMessageWithTwoCalendarsImportsIntoTheChosenOne() throws Exception {
        // The local calendar and Work make two choices; Holidays has only read access and must
        // stay out of the dialog.
        MyCalendar.addCalendar(app);
        long work = calendar("Work", "me@example.com", Calendars.CAL_ACCESS_OWNER);
        calendar("Holidays", "me@example.com", Calendars.CAL_ACCESS_READ);

        NfcHandleActivity activity = Robolectric.buildActivity(NfcHandleActivity.class, nfcIntent(ICAL)).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("My calendar / On this phone", "Work / work@example.com"), dialogRows(dialog));
        // Row 1 is Work; choosing it finishes the activity and hands Work's id to the service in
        // CALENDAR_ID.
        shadowOf(dialog).clickOnItem(1);
        assertTrue(activity.isFinishing());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(work, service.getLongExtra("CALENDAR_ID", 0));

        Intent info = runService(NfcHandleService.class, service);
        // Holiday trip spans 17 to 19 September UTC, with DTEND kept exclusive. Yoga repeats, so
        // it stores DURATION instead of DTEND: 09:30 to 10:30 gives P3600S, and 1726824600000 is
        // 2024-09-20 09:30 UTC. No end and Bad start are not saved.
        assertEquals(Arrays.asList(
                "Holiday trip|1|1726531200000|1726704000000|null|null|null|null",
                "Yoga|0|1726824600000|null|FREQ=WEEKLY;COUNT=3|P3600S|Gym|Bring a mat"), events(work));
        assertEquals(EventInfoActivity.class.getName(), info.getComponent().getClassName());
        // The opened event is the last one saved, Yoga, with beginTime set to its start.
        assertEquals("Yoga", title(info.getData()));
        assertEquals(1726824600000L, info.getLongExtra("beginTime", 0));
    }

    String title(Uri event) {
        Cursor c = cr.query(event, new String[] { Events.TITLE }, null, null, null);
        c.moveToFirst();
        String title = c.getString(0);
        c.close();
        return title;
    }

    @Test
    public void nfcWithOneCalendarSavesAtOnceWithNoneFailsAndIgnoresOtherPayloads() throws Exception {
        // With no calendar at all, the import fails with a toast and the activity still finishes.
        NfcHandleActivity activity = Robolectric.buildActivity(NfcHandleActivity.class, nfcIntent(ICAL)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals("The event could not be transferred.", ShadowToast.getTextOfLatestToast());

        // A payload with no VCALENDAR block starts no service.
        activity = Robolectric.buildActivity(NfcHandleActivity.class, nfcIntent("BEGIN:VEVENT\nEND:VEVENT")).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedService());

        // A single calendar with contributor access is used at once, without a dialog.
        long work = calendar("Work", "me@example.com", Calendars.CAL_ACCESS_CONTRIBUTOR);
        // LF-only line endings are accepted as well.
        activity = Robolectric.buildActivity(NfcHandleActivity.class, nfcIntent(ICAL.replace("\r\n", "\n"))).setup().get();
        assertTrue(activity.isFinishing());
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(work, service.getLongExtra("CALENDAR_ID", 0));
        runService(NfcHandleService.class, service);
        assertEquals(2, events(work).size());
    }

    @Test
    public void vCalendarFileWithTwoCalendarsImportsIntoTheChosenOne() throws Exception {
        MyCalendar.addCalendar(app);
        long work = calendar("Work", "me@example.com", Calendars.CAL_ACCESS_OWNER);
        File file = File.createTempFile("event", ".vcs");
        Files.write(file.toPath(), VCAL.getBytes(StandardCharsets.UTF_8));
        // The file import takes a file URI in EXTRA_STREAM on this action.
        Intent intent = new Intent("com.almero.vcalendar_RECEIVE_ACTION");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

        VcalendarActivity activity = Robolectric.buildActivity(VcalendarActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        shadowOf(dialog).clickOnItem(1);
        Intent service = shadowOf(activity).getNextStartedService();
        // The service gets the file URI, not the text.
        assertEquals(Uri.fromFile(file), service.getParcelableExtra(Intent.EXTRA_STREAM));

        Intent info = runService(VcalendarService.class, service);
        // The soft break joins 'Team =' and 'meeting =E2=98=95', and the three escaped bytes
        // decode as UTF-8 into one character. W1 MO WE #4 becomes weekly on Monday and Wednesday
        // with COUNT=4, and 1725267600000 is 2024-09-02 09:00 UTC.
        assertEquals(Arrays.asList(
                "Team meeting \u2615|0|1725267600000|null|FREQ=WEEKLY;COUNT=4;BYDAY=MO,WE|P3600S|null|null",
                "Launch|1|1725926400000|1726012800000|null|null|null|null"), events(work));
        // The last event saved, Launch, is the one opened.
        assertEquals("Launch", title(info.getData()));
    }

    Intent vcalIntent(String text, long calendarId) throws Exception {
        File file = File.createTempFile("event", ".vcs");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(app, VcalendarService.class);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        intent.putExtra("CALENDAR_ID", calendarId);
        return intent;
    }

    @Test
    public void vCalendarEventsWithoutAnEndAreSavedAndOnesWithoutAStartSkipped() throws Exception {
        long work = calendar("Work", "me@example.com", Calendars.CAL_ACCESS_OWNER);
        // Unlike the NFC path, this import keeps events without DTEND: the timed one ends at its
        // start, and the all-day one ends a day later (1725926400000 + 86400000 = 1726012800000).
        // The event without DTSTART is skipped.
        String text = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:1.0",
                "BEGIN:VEVENT", "SUMMARY:No start", "DTEND:20240902T100000Z", "END:VEVENT",
                "BEGIN:VEVENT", "SUMMARY:Call", "DTSTART:20240902T090000Z", "END:VEVENT",
                "BEGIN:VEVENT", "SUMMARY:Launch", "DTSTART:20240910", "END:VEVENT", "END:VCALENDAR", "");
        runService(VcalendarService.class, vcalIntent(text, work));
        assertEquals(Arrays.asList("Call|0|1725267600000|1725267600000|null|null|null|null",
                "Launch|1|1725926400000|1726012800000|null|null|null|null"), events(work));
    }

    @Test
    public void importsThatSaveNothingStopTheirService() throws Exception {
        long work = calendar("Work", "me@example.com", Calendars.CAL_ACCESS_OWNER);
        Intent nfc = new Intent(app, NfcHandleService.class);
        // The only event here lacks DTEND, which the NFC import skips, and the vCalendar text
        // holds no event at all; both services must still stop themselves.
        nfc.putExtra("ICALENDAR_STRING", String.join("\r\n", "BEGIN:VCALENDAR",
                "BEGIN:VEVENT", "SUMMARY:No end", "DTSTART:20240921T093000Z", "END:VEVENT", "END:VCALENDAR", ""));
        nfc.putExtra("CALENDAR_ID", work);
        for (Service s : new Service[] {
                Robolectric.buildService(NfcHandleService.class, nfc).create().startCommand(0, 1).get(),
                Robolectric.buildService(VcalendarService.class,
                        vcalIntent("BEGIN:VCALENDAR\r\nVERSION:1.0\r\nEND:VCALENDAR\r\n", work)).create().startCommand(0, 1).get() }) {
            assertTrue(s.getClass().getSimpleName(), shadowOf(s).isStoppedBySelf());
        }
        assertEquals(0, events(work).size());

        // A null intent, as the system passes when it restarts a service, must also end in
        // stopSelf.
        Service restarted = Robolectric.buildService(VcalendarService.class).create().get();
        restarted.onStartCommand(null, 0, 2);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void malformedVCalendarSavesNothing() throws Exception {
        long work = calendar("Work", "me@example.com", Calendars.CAL_ACCESS_OWNER);
        // Without END:VCALENDAR the outer block stays open at the end of the text, and no event
        // may reach the calendar.
        Robolectric.buildService(VcalendarService.class, vcalIntent(VCAL.replace("END:VCALENDAR", ""), work))
                .create().startCommand(0, 1);
        assertEquals(0, events(work).size());
    }

    @Test
    public void localCalendarIsAddedOnceFoundAndRemovedAlone() {
        long other = calendar("Work", "me@example.com", Calendars.CAL_ACCESS_OWNER);
        // -1 means no local calendar exists.
        assertEquals(-1, MyCalendar.getMyCalendarID(app));
        // The first call creates the calendar and returns false; the second call returns true.
        assertFalse(MyCalendar.addCalendar(app));
        assertTrue(MyCalendar.addCalendar(app));
        long id = MyCalendar.getMyCalendarID(app);
        assertTrue(id > 0 && id != other);

        // Removal leaves the Work calendar in place, so exactly one row remains.
        MyCalendar.removeCalendar(app);
        assertEquals(-1, MyCalendar.getMyCalendarID(app));
        Cursor c = cr.query(Calendars.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
