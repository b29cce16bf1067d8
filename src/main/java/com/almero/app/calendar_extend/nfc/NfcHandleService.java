/*
 * Parses an iCalendar string given as a start extra. Each VEVENT with usable DTSTART and DTEND
 * values becomes a UTC CalendarEventModel, which EditEventHelper saves into the calendar named by
 * the CALENDAR_ID and OWNER_ACCOUNT extras. ICalendarParser turns the text, line by line, into one
 * string map per event, keyed by names such as title, dtstart and rrule, which onStartCommand
 * copies into the model. A content observer on the Events URI reacts to any change, including the
 * app's own insert, by querying the event with the highest _ID. QueryHandler then opens
 * EventInfoActivity for that event and stops the service; if no event was saved, the service stops
 * at once instead.
 */
package com.almero.app.calendar_extend.nfc;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import com.almero.app.calendar_extend.CalendarEventModel;
import com.almero.app.calendar_extend.EventInfoActivity;
import com.almero.app.calendar_extend.event.EditEventHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class NfcHandleService extends Service {

    private static final boolean DEBUG = false;
    private static final String TAG = "NfcHandleService";

    /**
     * Replaced by a fresh model for every event in onStartCommand, so one event's values never
     * carry over to the next.
     */
    private CalendarEventModel mCalendarEventModel;
    private ICalendarParser mICalendarParser;
    private EditEventHelper mEditEventHelper;
    private QueryHandler mQueryHandler;
    private static final int TOKEN_SAVE = 1;
    /**
     * Token for the query started by eventsChanged; onQueryComplete handles only this token and
     * just closes the cursor for any other.
     */
    private static final int TOKEN_POPUP = 2;

    private final String[] CALENDARS_PROJECTION = new String[] { Calendars._ID, // 0
        Calendars.CALENDAR_DISPLAY_NAME, // 1
        Calendars.OWNER_ACCOUNT, // 2
        };
    private final int CALENDARS_INDEX_ID = 0;
    private final int CALENDARS_INDEX_DISPLAY_NAME = 1;
    private final int CALENDARS_INDEX_OWNER_ACCOUNT = 2;

    /**
     * Its Handler is created when the service is constructed, so onChange is posted to that
     * thread. Returning true from deliverSelfNotifications lets changes caused by this app's own
     * inserts reach onChange as well.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            eventsChanged();
        }
    };

    /**
     * Starts an asynchronous query for the single row whose _ID equals the largest _ID in Events.
     * This column order fixes the indexes read in onQueryComplete: 0 is _ID, 1 is DTSTART and 2 is
     * DTEND.
     */
    private void eventsChanged() {
        mQueryHandler.startQuery(TOKEN_POPUP, null, Events.CONTENT_URI,
                                 new String[] {
                                     Events._ID,
                                     Events.DTSTART,
                                     Events.DTEND,
                                     Events.ALL_DAY,
                                     Events.TITLE,
                                     Events.DESCRIPTION},
                         Events._ID + " = (select MAX(" + Events._ID + ") " + "from Events)",
                         null, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The helper, the query handler and a first model are built once per service instance and
        // reused by every start command.
        mEditEventHelper = new EditEventHelper(getApplicationContext(), null);
        mQueryHandler = new QueryHandler(getApplicationContext().getContentResolver());
        mCalendarEventModel = new CalendarEventModel(getApplicationContext(),null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // notifyForDescendants is true, so changes to individual event URIs under
        // Events.CONTENT_URI also trigger the observer.
        getContentResolver().registerContentObserver(Events.CONTENT_URI, true, mObserver);

        // The intent may be null when the system restarts the service; with no string there is
        // nothing to parse, so the service stops.
        String iCalendarStr = (intent != null) ? intent.getStringExtra("ICALENDAR_STRING") : null;
        if (iCalendarStr == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // A new parser is made on each start, so events from an earlier start are not saved again.
        mICalendarParser = new ICalendarParser(iCalendarStr);
        mICalendarParser.parse();

        String ownerAccount = intent.getStringExtra("OWNER_ACCOUNT");
        long calendarId = intent.getLongExtra("CALENDAR_ID", 0);

        HashMap<String, String> eventDataHashMap;
        boolean saved = false;
        for( int i = 0; i<mICalendarParser.mEventDataList.size(); i++){
            eventDataHashMap = mICalendarParser.mEventDataList.get(i);
            // Blocks whose DTSTART or DTEND was missing or failed isDateValue have no dtstart or
            // dtend key and are skipped. As a result, parseLong below only sees values that the
            // parser wrote with Long.toString.
            if (eventDataHashMap.get("dtstart") == null || eventDataHashMap.get("dtend") == null) {
                continue;
            }
            mCalendarEventModel = new CalendarEventModel(getApplicationContext(),null);
            mCalendarEventModel.mOwnerAccount = ownerAccount;
            mCalendarEventModel.mCalendarId = calendarId;

            mCalendarEventModel.mTitle = eventDataHashMap.get("title");
            mCalendarEventModel.mLocation = eventDataHashMap.get("eventLocation");
            // The parser sets allDay to 1 only for an 8-digit DTSTART, so a date-only start
            // produces an all-day event.
            if( "1".equals(eventDataHashMap.get("allDay"))){
                mCalendarEventModel.mAllDay = true;
            } else{
                mCalendarEventModel.mAllDay = false;
            }
            mCalendarEventModel.mStart = Long.parseLong(eventDataHashMap.get("dtstart"));
            mCalendarEventModel.mEnd = Long.parseLong(eventDataHashMap.get("dtend"));
            if(eventDataHashMap.get("rrule")!=null)
                mCalendarEventModel.mRrule = eventDataHashMap.get("rrule");
            // UTC matches the parser, which builds every start and end Time in UTC.
            mCalendarEventModel.mTimezone = "UTC";
            mCalendarEventModel.mDescription = eventDataHashMap.get("description");
            mCalendarEventModel.mOrganizer = ownerAccount;

            // saved becomes true once any event reports a successful save.
            if (mEditEventHelper.saveEvent(mCalendarEventModel, null, -1)) {
                saved = true;
            }
        }
        // With nothing saved no change arrives to stop the service, so it stops here.
        if (!saved) {
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(mObserver);

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    /**
     * Runs the query off the main thread and delivers onQueryComplete on the thread that created
     * the handler, here the one running the service's onCreate.
     */
    private class QueryHandler extends AsyncQueryHandler {
        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            switch (token) {
            case TOKEN_POPUP:
                try {
                    Intent  intent = new Intent(Intent.ACTION_VIEW);
                    // _ID is unique, so the query yields at most one row; that row supplies the
                    // event's content URI, with EventInfoActivity as the target.
                    while (cursor.moveToNext()) {
                        Uri uri = ContentUris.withAppendedId(Events.CONTENT_URI,
                                cursor.getLong(0));
                        intent.setData(uri);
                        intent.setClass(getApplicationContext(),EventInfoActivity.class);
                        // NEW_TASK is required to start an activity from a service context;
                        // SINGLE_TOP and REORDER_TO_FRONT reuse a running EventInfoActivity
                        // instead of stacking another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                                Intent.FLAG_ACTIVITY_SINGLE_TOP|
                                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // beginTime and endTime come from the DTSTART and DTEND columns, indexes 1
                        // and 2 of the query.
                        intent.putExtra("beginTime", cursor.getLong(1));
                        intent.putExtra("endTime", cursor.getLong(2));
                        intent.putExtra("attendeeStatus", (int)cursor.getLong(3));
                    }
                    startActivity(intent);

                }catch(Exception e){
                   e.printStackTrace();
                }finally {
                    // Runs whether startActivity succeeded or threw, so one popup query always
                    // ends the service.
                    cursor.close();
                    stopSelf();
                }
            break;
            default:
                cursor.close();
            }
        }
    }


    /**
     * Each BEGIN:VEVENT to END:VEVENT block becomes one map in mEventDataList, with every value
     * stored as a string. mEventData is non-null only while the parser is inside such a block.
     */
    private class ICalendarParser {

        private String mSourceStr;
        private ArrayList<HashMap<String, String>> mEventDataList;
        private HashMap<String, String> mEventData;

        /**
         * Constructor
         */
        public ICalendarParser (String vCalendarString) {
            mSourceStr = vCalendarString;
            mEventDataList = new ArrayList<HashMap<String, String>>();
        }

        /**
         * True when every character in the half-open range from start to end is a decimal digit,
         * since Character.digit returns -1 for any other character; an empty range gives true.
         */
        private boolean isDigits(String value, int start, int end) {
            for (int i = start; i < end; i++) {
                if (Character.digit(value.charAt(i), 10) < 0) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Accepts a date of exactly 8 digits, or a value of at least 15 characters with digits at
         * positions 0 to 7 and 9 to 14. Position 8, the T in YYYYMMDDTHHMMSS, and anything after
         * position 14, such as a trailing Z, are not checked. A 12-character value fails both
         * tests.
         */
        private boolean isDateValue(String value) {
            if (value.length() == 8) {
                return isDigits(value, 0, 8);
            }
            return value.length() >= 15 && isDigits(value, 0, 8) && isDigits(value, 9, 15);
        }

        private void parse () {
            // Splits on LF and on iCalendar's CRLF alike; folded continuation lines are not joined.
            String[] lineArray = mSourceStr.split("\r?\n");

            for (String eachLine : lineArray) {
                //each [propName:value] pair array
                 String[] pairArray = {"",""};

                 // Parse by each line
                 int mSplitIdx = eachLine.indexOf(":");
                 // The split is at the first colon, so a value that contains colons stays whole. A
                 // property with parameters, such as DTSTART;TZID=..., keeps them in the name and
                 // matches none of the checks below. A line without a colon leaves both parts
                 // empty.
                 if(mSplitIdx!=-1){
                     pairArray[0] = eachLine.substring(0, mSplitIdx);
                     pairArray[1] = eachLine.substring(mSplitIdx + 1);
                 }

                 // A new BEGIN:VEVENT replaces any unfinished map, so an earlier block that lacked
                 // END:VEVENT is dropped.
                 if (pairArray[0].equals("BEGIN") &&
                         pairArray[1].equals("VEVENT"))
                     mEventData = new HashMap<String, String>();

                 // Lines outside a BEGIN:VEVENT ... END:VEVENT block are skipped.
                 if (mEventData == null)
                     continue;

                 if (pairArray[0].equals("SUMMARY"))
                     mEventData.put("title", pairArray[1]);
                 if (pairArray[0].equals("DESCRIPTION"))
                     mEventData.put("description", pairArray[1]);
                 if (pairArray[0].equals("LOCATION"))
                     mEventData.put("eventLocation", pairArray[1]);
                 // Maps STATUS to an Attendees status code stored as a decimal string; any other
                 // value sets nothing.
                 if (pairArray[0].equals("STATUS")){
                     if (pairArray[1].equals("TENTATIVE")){
                         mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_NONE));
                     } else if (pairArray[1].equals("CONFIRMED")) {
                         mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_ACCEPTED));
                     } else if (pairArray[1].equals("CANCELLED")) {
                         mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_DECLINED));
                     }
                 }

                 // An 8-digit value becomes an all-day start at midnight UTC. Otherwise the date
                 // and time are read from positions 0 to 7 and 9 to 14 and always treated as UTC.
                 // Time months are zero-based, so an MM of 03 becomes month 2, and an HHMMSS of
                 // 093000 gives hour 9, minute 30, second 0.
                 if (pairArray[0].equals("DTSTART") && isDateValue(pairArray[1])) {
                     Time dtstart;
                     if ( pairArray[1].length() == 8) {
                         mEventData.put("allDay", "1");
                         dtstart = new Time(Time.TIMEZONE_UTC);
                         dtstart.year = Integer.parseInt(pairArray[1].substring(0, 4));
                         dtstart.month = Integer.parseInt(pairArray[1].substring(4, 6))-1;
                         dtstart.monthDay = Integer.parseInt(pairArray[1].substring(6,
                                 8));
                         dtstart.hour = 0;
                         dtstart.minute = 0;
                         dtstart.second = 0;

                     } else {
                         // when not all day
                         mEventData.put("allDay", "0");
                         String YYYYMMDD = pairArray[1].substring(0, 8);
                         String HHMMSS = pairArray[1].substring(9, 15);

                         dtstart = new Time(Time.TIMEZONE_UTC);
                         dtstart.year = Integer.parseInt(YYYYMMDD.substring(0, 4));
                         dtstart.month = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
                         dtstart.monthDay = Integer.parseInt(YYYYMMDD.substring(6, 8));

                         dtstart.hour = Integer.parseInt(HHMMSS.substring(0, 2));
                         dtstart.minute = Integer.parseInt(HHMMSS.substring(2, 4));
                         dtstart.second = Integer.parseInt(HHMMSS.substring(4, 6));
                     }
                    // Stored as epoch milliseconds in decimal text, which onStartCommand turns
                    // back into a long.
                    mEventData.put("dtstart", Long.toString(dtstart.toMillis(false)));
                 }
                 // Uses the same conversion as DTSTART, except that DTEND never changes the allDay
                 // flag.
                 if (pairArray[0].equals("DTEND") && isDateValue(pairArray[1])) {
                     Time dtend;
                     if (pairArray[1].length() == 8) {
                         dtend = new Time(Time.TIMEZONE_UTC);
                         dtend.year = Integer.parseInt(pairArray[1].substring(0, 4));
                         dtend.month = Integer.parseInt(pairArray[1].substring(4, 6)) - 1;
                         dtend.monthDay = Integer.parseInt(pairArray[1].substring(6, 8));

                         dtend.hour = 0;
                         dtend.minute = 0;
                         dtend.second = 0;
                     } else {
                         String YYYYMMDD = pairArray[1].substring(0, 8);
                         String HHMMSS = pairArray[1].substring(9, 15);

                         dtend = new Time(Time.TIMEZONE_UTC);
                         dtend.year = Integer.parseInt(YYYYMMDD.substring(0, 4));
                         dtend.month = Integer.parseInt(YYYYMMDD.substring(4, 6)) - 1;
                         dtend.monthDay = Integer.parseInt(YYYYMMDD.substring(6, 8));

                         dtend.hour = Integer.parseInt(HHMMSS.substring(0, 2));
                         dtend.minute = Integer.parseInt(HHMMSS.substring(2, 4));
                         dtend.second = Integer.parseInt(HHMMSS.substring(4, 6));
                     }
                     mEventData.put("dtend", Long.toString(dtend.toMillis(false)));
                 }
                 if (pairArray[0].equals("RRULE"))
                     mEventData.put("rrule", pairArray[1]);
                 // A finished map is added to the list only here; clearing mEventData makes any
                 // later lines outside a block be skipped.
                 if (pairArray[0].equals("END") && pairArray[1].equals("VEVENT")) {
                     mEventDataList.add(mEventData);
                     mEventData = null;
                 }
             }
            }
    }
}
