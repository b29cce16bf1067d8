/*
 * Imports a shared vCalendar file into the calendar and then opens the imported event.
 * onStartCommand reads the stream named by EXTRA_STREAM into one newline-joined string.
 * VCalendarParser turns each VEVENT into a map of column-like keys holding UTC millisecond times
 * and an RFC 2445 rule. Each map that has a start becomes a CalendarEventModel, saved through
 * EditEventHelper. The content observer registered on the events URI then fires, eventsChanged
 * queries the row with the highest id through QueryHandler, and its result launches
 * EventInfoActivity before the service stops itself. RecurrenceTransformer converts vCalendar 1.0
 * rules such as "W1 MO #5" into EventRecurrence form and back.
 */
package com.almero.app.calendar_extend.vcalendar;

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
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.util.TimeFormatException;
import android.widget.Toast;

import com.almero.app.calendar_extend.CalendarEventModel;
import com.almero.app.calendar_extend.EventInfoActivity;
import com.almero.app.calendar_extend.R;
import com.almero.app.calendar_extend.event.EditEventHelper;
import com.almero.app.calendar_extend.icalendar.EventRecurrence;
import com.almero.app.calendar_extend.icalendar.PropertyNode;
import com.almero.app.calendar_extend.icalendar.VCalException;
import com.almero.app.calendar_extend.icalendar.VCalParser;
import com.almero.app.calendar_extend.icalendar.VDataBuilder;
import com.almero.app.calendar_extend.icalendar.VNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A started, unbound service in which each start imports one file. After a successful save it
 * stays alive until the observer's query completes and calls stopSelf.
 */
public class VcalendarService extends Service {

    private static final String TAG = "VcalendarService";
	private static final boolean DEBUG = true;

    /**
     * Query tokens tell onQueryComplete which request finished, and they are distinct bits. Only
     * TOKEN_POPUP has its own case there, so for any other token the cursor is just closed.
     */
    private static final int TOKEN_SAVE = 1;
    private static final int TOKEN_POPUP = 1<<1;
    /**
     * Static, so the count of complete BEGIN:VEVENT ... END:VEVENT blocks keeps growing across
     * starts and service instances within one process; nothing in this class resets it.
     */
    private static int mEventTotalCount;
	/**
	 * Runs the newest-event query off the main thread; its callback is where the service ends
	 * after a save.
	 */
	private QueryHandler mQueryHandler;
    private EditEventHelper mEditEventHelper;
    
    /**
     * Replaced on each start. onStartCommand reads its private event list directly, which Java
     * allows for an inner class of this one.
     */
    private VCalendarParser mVCalendarParser;
    /**
     * Rebuilt for every parsed event in onStartCommand, so the values of one event never carry
     * into the next.
     */
    private CalendarEventModel mCalendarEventModel;
    
    /**
     * Columns for a calendar lookup. The index constants below must follow this order: ID at 0,
     * display name at 1, owner account at 2.
     */
    private final String[] CALENDARS_PROJECTION = new String[] {
            Calendars._ID,
            Calendars.CALENDAR_DISPLAY_NAME,
            Calendars.OWNER_ACCOUNT };
    private final int CALENDARS_INDEX_ID = 0;
    private final int CALENDARS_INDEX_DISPLAY_NAME = 1;
    private final int CALENDARS_INDEX_OWNER_ACCOUNT = 2;

	/**
	 * Shared with VCalendarParser.parse, which resets it to false at the start of each parse and
	 * sets it once a VEVENT node is seen. It decides whether the not-supported toast is shown.
	 */
	private boolean eventFile = false;
    
    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG) Log.d(TAG,"onCreate() called!!!");
        // All three objects live for the whole service. AsyncQueryHandler delivers its callbacks
        // on the thread that created it, which here is the service's main thread.
        mEditEventHelper = new EditEventHelper(getApplicationContext(), null);
        mQueryHandler = new QueryHandler(getApplicationContext().getContentResolver());
        mCalendarEventModel = new CalendarEventModel(getApplicationContext(), null);
    }
    
	// The observer that onStartCommand registers
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
		// Returning true keeps notifications caused by this observer's own process flowing to
		// onChange as well.
		@Override
        public boolean deliverSelfNotifications() {
            return true;
        }
        
		// Every change under the events URI starts another query for the newest event, descendant
		// rows included. Several saves in one import can therefore lead to several queries, each
		// ending in a popup and a stopSelf.
		@Override
        public void onChange(boolean selfChange) {
        	if (DEBUG) Log.d(TAG,"mObserver.onChange() called!!!");
            eventsChanged();
        }
    };
    
	/**
	 * Reads the whole file, parses it, and saves every event that has a start. The observer is
	 * registered before any save so the inserts are seen. The service stops itself on a null
	 * intent, on a read failure, or when no event was saved.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
			if (DEBUG) Log.d(TAG,"onStartCommand() called!!!");
	    	// The true flag also covers descendant URIs, so inserts of single event rows notify
	    	// the observer.
	    	getContentResolver().registerContentObserver(Events.CONTENT_URI, true, mObserver);
	    	// A restart without an intent has no file to import, so the service stops at once.
	    	if (intent == null) {
	    		stopSelf();
	    		return super.onStartCommand(intent, flags, startId);
	    	}
	        long vCalParsingStartTime;
	    	long vCalParsingEndTime;
	
	    	// The file arrives as a content URI; anything openInputStream throws for it is handled
	    	// by the failure path below.
	    	Uri vCalFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
	    	// readLine strips line terminators, so the text is rebuilt with one "\n" after each
	    	// line. CRLF files therefore reach the parser with LF endings.
	    	StringBuffer strBuf = new StringBuffer();
	        InputStream in = null;
	        InputStreamReader inReader = null;
	        BufferedReader bufReader = null;
	    	String strVcalLine;
	    	
	        // Tracks whether a BEGIN:VEVENT line is open, so an END:VEVENT is counted only when it
	        // closes one. Matching is exact, so indented or lower-case markers are not counted.
	        boolean startVevent = false;
	        long readStart, readEnd;
	
	    	try {
	    		readStart = System.currentTimeMillis();
	        	in = getContentResolver().openInputStream(vCalFileUri);
	            // The bytes are decoded as UTF-8 whatever charset the file declares.
	            inReader = new InputStreamReader(in, "utf-8");
	    		bufReader = new BufferedReader(inReader);
	
	    		while ((strVcalLine = bufReader.readLine()) != null) {
					if (strVcalLine.equals("BEGIN:VEVENT")) {
	    	             startVevent = true;
	    	        }
	    	        if (startVevent && strVcalLine.equals("END:VEVENT")) {
	    	        	mEventTotalCount++;
	    	        	startVevent = false;
	    	        }
	    			strBuf.append(strVcalLine).append("\n");
				}
	    		readEnd = System.currentTimeMillis();
	    	} catch(Exception e) {
				e.printStackTrace();
				// A file that can't be read whole is reported, and nothing of it is saved.
				Toast.makeText(getApplicationContext(), R.string.event_transfer_fail_message, Toast.LENGTH_SHORT).show();
				stopSelf();
				return super.onStartCommand(intent, flags, startId);
	    	} finally {
	    		// Closing the reader also closes the stream it wraps, so in needs no close of its
	    		// own. An IOException here is only logged.
	    		try {
		    		if(inReader != null) inReader.close();
		    		if(bufReader != null) bufReader.close();
		    	} catch(IOException e) {
						e.printStackTrace();
		    	}
	    	}
	        
	    	// Measure the vCalendar parsing time
	        vCalParsingStartTime = System.currentTimeMillis();
	        // Parsing runs synchronously on this thread. Afterwards mEventDataList holds one map
	        // per VEVENT, and it is empty when the data could not be parsed.
	        mVCalendarParser = new VCalendarParser(strBuf.toString());
	        mVCalendarParser.parse();
	        vCalParsingEndTime = System.currentTimeMillis();
	        
	        if (DEBUG) Log.d(TAG, "vCalendar Parsing Elapsed Time = " + (vCalParsingEndTime-vCalParsingStartTime) + " ms");
	
	        String ownerAccount = intent.getStringExtra("OWNER_ACCOUNT");
	    	// Both the owner account and the calendar come from the caller; a missing calendar id
	    	// becomes 0.
	    	long calendarId = intent.getLongExtra("CALENDAR_ID", 0L);
	    	// store parsing data into calendarEventModel 
	    	boolean saved = false;
			for (int i=0; i<mVCalendarParser.mEventDataList.size(); i++) {
				// A fresh model per event keeps fields such as description or rrule from the
				// previous event out of this one.
				mCalendarEventModel = new CalendarEventModel(getApplicationContext(), null);
	            mCalendarEventModel.mOwnerAccount = ownerAccount;
	            mCalendarEventModel.mCalendarId = calendarId;
	            
	            HashMap<String, String> eventDataHashMap = mVCalendarParser.mEventDataList.get(i);
	            // An event without a start can't be placed, so it is skipped.
	            if (eventDataHashMap.get("dtstart") == null) {
	            	continue;
	            }
	            mCalendarEventModel.mTitle = eventDataHashMap.get("title");
	            mCalendarEventModel.mLocation = eventDataHashMap.get("eventLocation");
	            // The dtstart check above guarantees allDay is present, because VCalendarParser
	            // always writes dtstart and allDay together.
	            if(eventDataHashMap.get("allDay").equals("1")) {
	            	mCalendarEventModel.mAllDay = true;
	            } else {
	            	mCalendarEventModel.mAllDay = false;
	            }
	            mCalendarEventModel.mStart = Long.parseLong(eventDataHashMap.get("dtstart"));
	            String dtend = eventDataHashMap.get("dtend");
	            // Without DTEND a dated event lasts its day and a timed one ends as it starts.
	            mCalendarEventModel.mEnd = (dtend != null) ? Long.parseLong(dtend)
	            		: mCalendarEventModel.mStart + (mCalendarEventModel.mAllDay ? DateUtils.DAY_IN_MILLIS : 0);
	            // Null when the event has no RRULE or when to2445Format could not convert or
	            // validate it.
	            mCalendarEventModel.mRrule = eventDataHashMap.get("rrule");
	            
	            // Every time from the parser is computed in UTC, so the model is given the same
	            // zone.
	            mCalendarEventModel.mTimezone = "UTC";
	            mCalendarEventModel.mDescription = eventDataHashMap.get("description");
				mCalendarEventModel.mOrganizer = ownerAccount;

				// saveEvent reports whether this event was stored. One success is enough to leave
				// the service running until the observer's query completes.
				if (mEditEventHelper.saveEvent(mCalendarEventModel, null, -1)) {
					saved = true;
				}
			}
			// With nothing saved no change arrives to stop the service, so it stops here.
			if (!saved) {
				stopSelf();
			}
		// The base implementation forwards to onStart and returns the platform's default restart
		// mode.
		return super.onStartCommand(intent, flags, startId);
	}
       
	
	// Finds the day code in an RRULE
	public String daycheck(String rrule){
		String day = null;
		// Checks the codes in the fixed order MO, TU, WE, TH, FR, SA, SU and returns the first
		// code in that order that is present, not the one that comes first in the text. For
		// "FREQ=WEEKLY;BYDAY=TU,MO" it returns "MO". It returns null when none is found, and rrule
		// must not be null.
		if(rrule.indexOf("MO")>0){
			int start = rrule.indexOf("MO");
			day = rrule.substring(start, start+2);
		}
		else if(rrule.indexOf("TU")>0){
			int start = rrule.indexOf("TU");
			day = rrule.substring(start, start+2);
		}
		else if(rrule.indexOf("WE")>0){
			int start = rrule.indexOf("WE");
			day = rrule.substring(start, start+2);
		}
		else if(rrule.indexOf("TH")>0){
			int start = rrule.indexOf("TH");
			day = rrule.substring(start, start+2);
		}
		else if(rrule.indexOf("FR")>0){
			int start = rrule.indexOf("FR");
			day = rrule.substring(start, start+2);
		}
		else if(rrule.indexOf("SA")>0){
			int start = rrule.indexOf("SA");
			day = rrule.substring(start, start+2);
		}
		else if(rrule.indexOf("SU")>0){
			int start = rrule.indexOf("SU");
			day = rrule.substring(start, start+2);
		}
		return day;
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (DEBUG) Log.d(TAG,"onConfigurationChanged() called!!!");
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    	// Unregisters the same observer object that onStartCommand registered, so no change
    	// callbacks reach a destroyed service.
    	getContentResolver().unregisterContentObserver(mObserver);
        if (DEBUG) Log.d(TAG,"onDestroy() called!!!");
    }
    
    /**
     * Also reached through the base onStartCommand, which onStartCommand here calls on every
     * return path.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        if (DEBUG) Log.d(TAG,"onStart() called!!!");
    }
    
    /**
     * Returning null means clients can't bind; the service works only as a started service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG) Log.d(TAG,"onBind() called!!!");
        return null;
    }
    
    /**
     * The subselect picks the row with the greatest _id, and _id is unique, so the cursor holds at
     * most one row. The result arrives in QueryHandler.onQueryComplete under TOKEN_POPUP.
     */
    private void eventsChanged() {
	    // Find out the latest saved event by Id
	    mQueryHandler.startQuery(TOKEN_POPUP, null, Events.CONTENT_URI,
	        new String[] { Events._ID, Events.DTSTART, Events.DTEND,
	                Events.ALL_DAY, Events.TITLE, Events.DESCRIPTION},
	        Events._ID+" = (select MAX(_id) from Events)", // Selection
	        null, // Selection args
	        null); // Sort order
    }
    
	/**
	 * Handles async query results on the creating thread. For the popup token it opens the found
	 * event and then ends the service, whatever the outcome.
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
	                	Intent eventPopupIntent = new Intent(Intent.ACTION_VIEW);
	                	// If several rows came back, each pass overwrites the data and extras, so
	                	// the last row wins. The three extras are taken from projection columns 1
	                	// to 3 in order.
	                	while (cursor.moveToNext()) {
	                		Uri eventUri = ContentUris.withAppendedId(Events.CONTENT_URI,cursor.getLong(0));
	                		eventPopupIntent.setData(eventUri);
	                		eventPopupIntent.setClass(getApplicationContext(), EventInfoActivity.class);
	                		// NEW_TASK is required when starting an activity from a non-activity
	                		// context such as a service.
	                		eventPopupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
	                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
	                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	                		eventPopupIntent.putExtra("beginTime", cursor.getLong(1));
	                		eventPopupIntent.putExtra("endTime", cursor.getLong(2));
	                		eventPopupIntent.putExtra("attendeeStatus", (int) cursor.getLong(3));
                    }
			    	startActivity(eventPopupIntent);
                	} catch (Exception e) {
                		e.printStackTrace();
                	} finally {
	                	// The cursor is closed and the service stopped even if building or
	                	// starting the intent throws. This stopSelf is what ends a successful
	                	// import.
	                	cursor.close();
	                	stopSelf();
                	}
                    break;
                default:
                    cursor.close();
                    break;
            }
        }
	}
	
    
    /** 
     * vCalendar Parser (1.0 ver) 
     * 
     */
    private class VCalendarParser {
    	
    	private String mSourceStr;
    	/**
    	 * One map per VEVENT, in file order. Possible keys are title, description, eventLocation,
    	 * selfAttendeeStatus, dtstart, allDay, dtend and rrule, and each appears only when its
    	 * property was seen.
    	 */
    	private ArrayList<HashMap<String, String>> mEventDataList;
    	private HashMap<String, String> mEventData;
		
    	public VCalendarParser(String vCalendarString) {
			mSourceStr = vCalendarString;
			mEventDataList = new ArrayList<HashMap<String,String>>();
		}
    	
		/**
		 * Runs VCalParser with a VDataBuilder and walks the built nodes, keeping only VEVENT
		 * nodes. A false return from the parser ends parsing quietly, with no toast. A
		 * VCalException leaves mEventDataList as far as it was built.
		 */
		private void parse() {
			VCalParser parser = new VCalParser();
			VDataBuilder builder = new VDataBuilder();
			// Reset here so a VEVENT from an earlier start can't suppress the not-supported toast
			// for this file.
			eventFile = false;
			
			try {
				if (!parser.parse(mSourceStr, builder) || builder == null) {
					return;
				}
				
				for (VNode vNode : builder.vNodeList) {
					if (vNode.VName.equals("VEVENT")) {
						HashMap<String, String> eventData = new HashMap<String, String>();
						eventFile = true;
						// This toast shows once per VEVENT found, before any save is attempted.
						Toast.makeText(getApplicationContext(), R.string.event_saved_message, Toast.LENGTH_SHORT).show();
						
						for (PropertyNode propNode : vNode.propList) {
							// Names are upper-cased so property matching ignores case, while
							// values such as STATUS are compared exactly as given.
							String propName = propNode.propName.toUpperCase();
							String propValue = propNode.propValue;
							if (DEBUG) Log.d(TAG, "propName = " + propName + " propValue = " + propValue);
							if (DEBUG) Log.d(TAG, "vNode.VName = " + vNode.VName);
							
							if (propName.equals("SUMMARY")) {
								eventData.put("title", propValue);
							}
							
							if (propName.equals("DESCRIPTION")) {
								eventData.put("description", propValue);
							}
							
							if (propName.equals("LOCATION")) {
								eventData.put("eventLocation", propValue);
							}
							
							// Only these three STATUS values map to an attendee status; any other
							// value leaves the key unset.
							if (propName.equals("STATUS")) {
								if ("TENTATIVE".equals(propValue)) {
									eventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_NONE));
								} else if ("CONFIRMED".equals(propValue)) {
									eventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_ACCEPTED));
								} else if ("CANCELLED".equals(propValue)) {
									eventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_DECLINED));
								}
							}
							
							Time time;
							// Time.parse marks a date-only value (YYYYMMDD) as allDay. Such values
							// are forced to midnight UTC and normalized, while date-time values
							// are converted as parsed. A value without a trailing Z keeps the UTC
							// zone given to the constructor, so it is read as UTC too. A repeated
							// DTSTART overwrites the earlier one.
							if (propName.equals("DTSTART")) {
								time = new Time(Time.TIMEZONE_UTC);
								time.parse(propValue);
								if (time.allDay) {
									time.hour = 0;
									time.minute = 0;
									time.second = 0;
									eventData.put("dtstart", Long.toString(time.normalize(true)));
									eventData.put("allDay", "1");
								} else {
									eventData.put("dtstart", Long.toString(time.toMillis(false)));
									eventData.put("allDay", "0");
								}
							}
							
							// Same conversion as DTSTART, but allDay is left as DTSTART set it.
							if (propName.equals("DTEND")) {
								time = new Time(Time.TIMEZONE_UTC);
								time.parse(propValue);
								if (time.allDay) {
									time.hour = 0;
									time.minute = 0;
									time.second = 0;
									eventData.put("dtend", Long.toString(time.normalize(true)));
								} else {
									eventData.put("dtend", Long.toString(time.toMillis(false)));
								}
							}
							
							// Stored in RFC 2445 form, or as null when conversion or validation
							// fails.
							if (propName.equals("RRULE")) {
								eventData.put("rrule", to2445Format(propValue));
							}
						}
						mEventDataList.add(eventData);
					}
				}
				
				// No supported event has been found
				if (!eventFile) {
					Toast.makeText(getApplicationContext(), R.string.event_support_fail_message, Toast.LENGTH_SHORT).show();
				}
			} catch (VCalException e) {
				// Malformed data is ignored
			}
    	}
		
		/**
		 * Empty input gives null. A value starting with FREQ is taken as 2445 already and only
		 * checked by EventRecurrence.parse, where any exception turns it into null. Anything else
		 * goes to a new RecurrenceTransformer, which gets the original text and upper-cases it
		 * itself.
		 */
		private String to2445Format(String recurrence) {
			String recurStr;
			if (TextUtils.isEmpty(recurrence)) {
				recurStr = null;
			} else {
				recurStr = recurrence.toUpperCase();
				if (recurStr.startsWith("FREQ")) {
					// Already in 2445 format, only validate it
					EventRecurrence recur = new EventRecurrence();
					try {
						recur.parse(recurStr);
					} catch (Exception e) {
						recurStr = null;
					}
				} else {
					RecurrenceTransformer transformer = new RecurrenceTransformer();
					recurStr = transformer.to2445Format(recurrence);
				}
			}
			return recurStr;
		}
    }
    
    /**
     * Line-based parser that splits each line at colons and takes the second field as the value.
     * Property names must match exactly, so a name carrying parameters, such as
     * DTSTART;VALUE=DATE, is not picked up.
     */
    private class OldVCalendarParser {
    	
    	private String mSourceStr;
    	private ArrayList<HashMap<String, String>> mEventDataList;
    	private HashMap<String, String> mEventData;
		
    	public OldVCalendarParser(String vCalendarString) {
			mSourceStr = vCalendarString;
			mEventDataList = new ArrayList<HashMap<String,String>>();
		}
    	
		private void parse() {
    	    if (DEBUG) Log.d(TAG,"vCalendar String");
    	    if (DEBUG) Log.d(TAG,"================================================");
    	    if (DEBUG) Log.d(TAG,mSourceStr);
    	    if (DEBUG) Log.d(TAG,"================================================");
			
			// The text must use "\n" line ends, which is what onStartCommand produces.
			String[] items = mSourceStr.split("\n");			
			for (String item : items) {
				String[] propValue = item.split(":");
				
				if (propValue[0].equals("BEGIN") && propValue[1].equals("VEVENT")) {
					mEventData = new HashMap<String, String>();
				}
				
				if (propValue[0].equals("SUMMARY")) {
					mEventData.put("title", propValue[1]);
				}
				
				if (propValue[0].equals("DESCRIPTION")) {
					mEventData.put("description", propValue[1]);
				}
				
				if (propValue[0].equals("LOCATION")) {
					mEventData.put("eventLocation", propValue[1]);
				}
				
				if (propValue[0].equals("STATUS")) {
					if (propValue[1].equals("TENTATIVE")) {
						mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_NONE));
					} else if (propValue[1].equals("CONFIRMED")) {
						mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_ACCEPTED));
					} else if (propValue[1].equals("CANCELLED")) {
						mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_DECLINED));
					}
				}
				
				if (propValue[0].equals("DTSTART")) {
					Time time;
					// Eight characters mean a date-only value and an all-day event at midnight
					// UTC. Otherwise the value is taken as YYYYMMDDTHHMMSS: characters 0-7 are the
					// date and 9-14 the time, with the T at index 8 skipped.
					if (propValue[1].length() == 8) {/*YYYYMMDD*/
						mEventData.put("allDay", "1");
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(propValue[1].substring(0, 4));
						// Time.month is zero-based, hence the minus one: month text "03" becomes
						// 2.
						time.month = Integer.parseInt(propValue[1].substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(propValue[1].substring(6, 8));
						time.hour = 0;
						time.minute = 0;
						time.second = 0;
					} else {/*YYYYMMDDTHHMMSS*/
						mEventData.put("allDay", "0");
						String date = propValue[1].substring(0, 8);
						String dtTime = propValue[1].substring(9, 15);
						
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(date.substring(0, 4));
						time.month = Integer.parseInt(date.substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(date.substring(6, 8));
						time.hour = Integer.parseInt(dtTime.substring(0, 2));
						time.minute = Integer.parseInt(dtTime.substring(2, 4));
						time.second = Integer.parseInt(dtTime.substring(4, 6));
					}
					mEventData.put("dtstart", Long.toString(time.toMillis(false)));
				}
				
				if (propValue[0].equals("DTEND")) {
					Time time;
					if (propValue[1].length() == 8) {/*YYYYMMDD*/
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(propValue[1].substring(0, 4));
						time.month = Integer.parseInt(propValue[1].substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(propValue[1].substring(6, 8));
						time.hour = 0;
						time.minute = 0;
						time.second = 0;
					} else {/*YYYYMMDDTHHMMSS*/
						String date = propValue[1].substring(0, 8);
						String dtTime = propValue[1].substring(9, 15);
						
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(date.substring(0, 4));
						time.month = Integer.parseInt(date.substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(date.substring(6, 8));
						time.hour = Integer.parseInt(dtTime.substring(0, 2));
						time.minute = Integer.parseInt(dtTime.substring(2, 4));
						time.second = Integer.parseInt(dtTime.substring(4, 6));
					}
					mEventData.put("dtend", Long.toString(time.toMillis(false)));
				}
				
				if (propValue[0].equals("RRULE")) {
					mEventData.put("rrule", propValue[1]);
				}
				
				// A block is added only when its END:VEVENT line is reached. The map is created at
				// BEGIN:VEVENT, so each block gets its own.
				if (propValue[0].equals("END") && propValue[1].equals("VEVENT")) {
					mEventDataList.add(mEventData);
				}
			}
    	}
    }
    
    /** 
     * iCalendar Parser (2.0 ver) 
     *
     */
    private class ICalendarParser {
    	
    	private String mSourceStr;
    	private ArrayList<HashMap<String, String>> mEventDataList;
    	private HashMap<String, String> mEventData;
		
    	public ICalendarParser(String vCalendarString) {
			mSourceStr = vCalendarString;
			mEventDataList = new ArrayList<HashMap<String,String>>();
		}
    	
    	/**
    	 * Follows the same line-by-line scheme as OldVCalendarParser, with the same keys and date
    	 * handling. A block is stored only at END:VEVENT.
    	 */
    	private void parse() {
    	    if (DEBUG) Log.d(TAG,"iCalendar String");
    	    if (DEBUG) Log.d(TAG,"================================================");
    	    if (DEBUG) Log.d(TAG,mSourceStr);
    	    if (DEBUG) Log.d(TAG,"================================================");
			
			String[] items = mSourceStr.split("\n");
			
			for (String item : items) {
				String[] propValue = item.split(":");
				
				if (propValue[0].equals("BEGIN") && propValue[1].equals("VEVENT")) {
					mEventData = new HashMap<String, String>();
				}
				
				if (propValue[0].equals("SUMMARY")) {
					mEventData.put("title", propValue[1]);
				}
				
				if (propValue[0].equals("DESCRIPTION")) {
					mEventData.put("description", propValue[1]);
				}
				
				if (propValue[0].equals("LOCATION")) {
					mEventData.put("eventLocation", propValue[1]);
				}
				
				if (propValue[0].equals("STATUS")) {
					if (propValue[1].equals("TENTATIVE")) {
						mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_NONE));
					} else if (propValue[1].equals("CONFIRMED")) {
						mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_ACCEPTED));
					} else if (propValue[1].equals("CANCELLED")) {
						mEventData.put("selfAttendeeStatus", Integer.toString(Attendees.ATTENDEE_STATUS_DECLINED));
					}
				}
				
				if (propValue[0].equals("DTSTART")) {
					Time time;
					if (propValue[1].length() == 8) {/*YYYYMMDD*/
						mEventData.put("allDay", "1");
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(propValue[1].substring(0, 4));
						time.month = Integer.parseInt(propValue[1].substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(propValue[1].substring(6, 8));
						time.hour = 0;
						time.minute = 0;
						time.second = 0;
					} else {/*YYYYMMDDTHHMMSS*/
						mEventData.put("allDay", "0");
						String date = propValue[1].substring(0, 8);
						String dtTime = propValue[1].substring(9, 15);
						
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(date.substring(0, 4));
						time.month = Integer.parseInt(date.substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(date.substring(6, 8));
						time.hour = Integer.parseInt(dtTime.substring(0, 2));
						time.minute = Integer.parseInt(dtTime.substring(2, 4));
						time.second = Integer.parseInt(dtTime.substring(4, 6));
					}
					mEventData.put("dtstart", Long.toString(time.toMillis(false)));
				}
				
				if (propValue[0].equals("DTEND")) {
					Time time;
					if (propValue[1].length() == 8) {/*YYYYMMDD*/
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(propValue[1].substring(0, 4));
						time.month = Integer.parseInt(propValue[1].substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(propValue[1].substring(6, 8));
						time.hour = 0;
						time.minute = 0;
						time.second = 0;
					} else {/*YYYYMMDDTHHMMSS*/
						String date = propValue[1].substring(0, 8);
						String dtTime = propValue[1].substring(9, 15);
						
						time = new Time(Time.TIMEZONE_UTC);
						time.year = Integer.parseInt(date.substring(0, 4));
						time.month = Integer.parseInt(date.substring(4, 6)) - 1;
						time.monthDay = Integer.parseInt(date.substring(6, 8));
						time.hour = Integer.parseInt(dtTime.substring(0, 2));
						time.minute = Integer.parseInt(dtTime.substring(2, 4));
						time.second = Integer.parseInt(dtTime.substring(4, 6));
					}
					mEventData.put("dtend", Long.toString(time.toMillis(false)));
				}
				
				if (propValue[0].equals("RRULE")) {
					mEventData.put("rrule", propValue[1]);
				}
				
				if (propValue[0].equals("END") && propValue[1].equals("VEVENT")) {
					mEventDataList.add(mEventData);
				}
			}
    	}
    }
    
    /**
     *  Converts vCalendar 1.0 recurrence rules to the 2445 format and back.
     *
     */
    static class RecurrenceTransformer {
        /**
         * Accumulates the parsed rule. to2445Format doesn't reset it, so a reused transformer
         * carries fields from an earlier rule unless clear() is called first.
         */
        private EventRecurrence mRecur = new EventRecurrence();
        /**
         * Rule type set by parseFrequency or toV10; toV10 uses it to pick which list to append.
         */
        private int mCurrentRule;
        private String mBuffer = null;
		/**
		 * Read position in mBuffer. Each parse step advances it past what it consumed, and
		 * to2445Format succeeds only if it reaches the end.
		 */
		private int mOffset = 0;

        public RecurrenceTransformer() {
        	mBuffer = null;
        	mOffset = 0;
        }
        

        /**
         * Returns null for empty input, a bad frequency, or leftover text. Example "W1 MO TU #5"
         * (length 11): parseFrequency takes W1 as WEEKLY, reads MO and TU, then count 5, leaving
         * mOffset at 11. That equals end, so EventRecurrence.toString renders the rule.
         */
        public String to2445Format (String recurrence) {
            String recur = null;
            
            if(!TextUtils.isEmpty(recurrence)) {
                mBuffer = recurrence.toUpperCase();
                int end = recurrence.length();
                mOffset = 0;

                if (!parseFrequency()) {
                    if (DEBUG) Log.d(TAG,"Invalid frequency(v1.0)");
                } else {
                    // The only part still expected here is an end date, read from the current
                    // position.
                    if (mOffset < end - 1) {
                        parseEndDate();
                    }

                    // Any unconsumed text, even a single trailing character, makes the whole rule
                    // invalid.
                    if (mOffset == end) {
                        recur = mRecur.toString();
                    } else {
                        if (DEBUG) Log.d(TAG,"invalid end date");
                    }
                }
            }
            
            return recur;
        }

        /**
         * Reads an end date of eight digits, T and six digits, with an optional Z, at the current
         * position. A value ending in Z is kept as is. Otherwise the value is read in the default
         * zone, shifted to UTC and written back in 2445 form, or becomes null if it can't be
         * parsed. On a match the offset jumps to the end of the buffer, so text after the date is
         * not read. Without a match the offset stays put and the rule fails.
         */
        private void parseEndDate() {
            // An end date after a count follows a space.
            skipSpace();
            int offset = mOffset;
            String buf = mBuffer;
            
            Pattern p = Pattern.compile(PATTERN_DATE);
            Matcher m = p.matcher(buf);
            if (m.find(offset) && m.start() == offset) {
                String until = buf.substring(m.start(), m.end());
                if (!until.endsWith("Z")) {
                    Time time = new Time();
					try {
						time.parse(until);
						time.switchTimezone("UTC");
						mRecur.until = time.format2445();
					} catch (TimeFormatException e) {
						mRecur.until = null;
						if (DEBUG) Log.d(TAG, "Invalid format of time: " + until);
					}
                } else {
                    mRecur.until = until;
                }

                mOffset = mBuffer.length();
            }
            return;
        }

        private static final String PATTERN_YEAR_DAY = "(\\d+)";
        /**
         * Months 1 to 12, each followed by a space, with an optional last one allowed only at the
         * end of the string. 1[012]? takes 10 to 12 as one number. For "1 6 #2" it matches "1 6 ".
         */
        private static final String PATTERN_MONTH_LIST = "(((1[012]?)|[2-9]) )+(((1[012]?)|[2-9])$)?";
        private static final String PATTERN_MONTH_DAY = "(\\d+)";
        /**
         * A numbered weekday position. Group 1 holds the number before a + and group 2 the number
         * before a -, and parseByDayNum makes the latter negative.
         */
        private static final String PATTERN_BY_DAY_NUM = "(\\d+)\\+|(\\d+)\\-";
        private static final String PATTERN_BY_DAY = "((SU)|(MO)|(TU)|(WE)|(TH)|(FR)|(SA))";
        private static final String PATTERN_DATE = "\\d{8}T\\d{6}Z?";
        /**
         * "#n" gives the repeat count, with n in group 1.
         */
        private static final String PATTERN_DURATION = "#(\\d+)";
        /**
         * Frequency code plus interval. The outer alternation is group 1 and the digits are group
         * 6, because MP, MD, YM and YD each open their own group. For "MD2" the single M is tried
         * first and dropped by backtracking when D follows, so two-letter codes still match.
         */
        private static final String PATTERN_FREQ_AND_INTERVAL = "(M|D|W|(MP)|(MD)|(YM)|(YD))(\\d+)";
        /**
         * Map each frequency code to an EventRecurrence frequency and to the transformer's own
         * type. MP and MD share MONTHLY, and YM and YD share YEARLY, so only the type tells them
         * apart.
         */
        private static HashMap<String, Integer> sFreqMap = new HashMap<String, Integer>();
        private static HashMap<String, Integer> sFreqType = new HashMap<String, Integer>();
        static {
            sFreqMap.put("M", EventRecurrence.MINUTELY);
            sFreqMap.put("D", EventRecurrence.DAILY);
            sFreqMap.put("W", EventRecurrence.WEEKLY);
            sFreqMap.put("MP", EventRecurrence.MONTHLY);
            sFreqMap.put("MD", EventRecurrence.MONTHLY);
            sFreqMap.put("YM", EventRecurrence.YEARLY);
            sFreqMap.put("YD", EventRecurrence.YEARLY);

            sFreqType.put("M", RecurrenceTransformer.TYPE_MINUTELY);
            sFreqType.put("D", RecurrenceTransformer.TYPE_DAILY);
            sFreqType.put("W", RecurrenceTransformer.TYPE_WEEKLY);
            sFreqType.put("MP", RecurrenceTransformer.TYPE_MONTHLY_BY_POS);
            sFreqType.put("MD", RecurrenceTransformer.TYPE_MONTHLY_BY_DAY);
            sFreqType.put("YM", RecurrenceTransformer.TYPE_YEARLY_BY_MONTH);
            sFreqType.put("YD", RecurrenceTransformer.TYPE_YEARLY_BY_DAY);
        }
		private static final int TYPE_MINUTELY = 1;
		private static final int TYPE_DAILY = 2;
		private static final int TYPE_WEEKLY = 3;
		private static final int TYPE_MONTHLY_BY_POS = 4;
		private static final int TYPE_MONTHLY_BY_DAY = 5;
		private static final int TYPE_YEARLY_BY_MONTH = 6;
		private static final int TYPE_YEARLY_BY_DAY = 7;
        private static final String LOG_TAG = "RecurrenceTransformer";

        /**
         * The match must start right at the offset. Interval is set only above 1, so for 1
         * EventRecurrence keeps its default. If more than one character is left, the list readers
         * for the type run, then parseDuration. For "MD1 15 #3" this sets MONTHLY, bymonthday {15}
         * and count 3, ending with the offset at 9, the full length.
         */
        private boolean parseFrequency() {
            boolean result = false;
            String buf = mBuffer;
            int offset = mOffset;
            Pattern p = Pattern.compile(PATTERN_FREQ_AND_INTERVAL);
            Matcher m = p.matcher(buf);
            
            if (m.find(offset) && m.start() == offset) {
                int type = sFreqType.get(m.group(1));
                mRecur.freq = sFreqMap.get(m.group(1));
                int interval = Integer.parseInt(m.group(6));
                if (interval > 1) mRecur.interval = interval;
                result = true;
                mOffset = m.end();
                mCurrentRule = type;
                skipSpace();
                if (mOffset < buf.length() - 1) {
                    switch (type) {
                    case TYPE_MINUTELY:
                        parseDuration();
                        break;
                    case TYPE_DAILY:
                        parseByDayNum();
                        parseByDay();
                        parseDuration();
                        break;
                    case TYPE_WEEKLY:
                        parseByDayNum();
                        parseByDay();
                        parseDuration();
                        break;
                    case TYPE_MONTHLY_BY_POS:
                        parseByDayNum();
                        parseByDay();
                        parseDuration();
                        break;
                    case TYPE_MONTHLY_BY_DAY:
                        parseByMonthDay();
                        parseDuration();
                        break;
                    case TYPE_YEARLY_BY_MONTH:
                        parseMonthList();
                        parseDuration();
                        break;
                    case TYPE_YEARLY_BY_DAY:
                        parseByYearDay();
                        parseDuration();
                        break;
                    default:
                        break;
                    }
                }
            }
            return result;
        }

        /**
         * Skips at most one space, and only when it isn't the last character of the buffer.
         */
        private void skipSpace() {
            String buf = mBuffer;
            int offset = mOffset;
            if (offset < buf.length() - 1
                    && buf.substring(offset, offset + 1).equals(" ")) {
                mOffset++;
            }
        }

        /**
         * Reads one position prefix at the offset. "2+" replaces bydayNum with the one-element
         * array {2}. "1-" writes -1 into bydayNum[0] of the existing array.
         */
        private void parseByDayNum() {
            String buf = mBuffer;
            int end = buf.length();
            int offset = mOffset;
            if (offset < end - 1) {
                Pattern p = Pattern.compile(PATTERN_BY_DAY_NUM);
                Matcher m = p.matcher(buf);
                if (m.find(offset) && m.start() == offset) {
                    if (m.group(1) == null) {
                        mRecur.bydayNum[0] = Integer.parseInt(m.group(2)) * -1;
                    } else {
                        mRecur.bydayNum = new int[] { Integer.parseInt(m
                                .group(1)) };
                    }
                    mOffset = m.end();
                }
            }
        }

        /**
         * Collects day codes from the offset onward. find isn't anchored, so each captured piece
         * runs from the previous offset to the end of the match and may start with a space, as "
         * TU" in "MO TU"; trim strips it before the code is mapped to an EventRecurrence constant.
         * If more than one character was left at the start, byday and bydayCount are set even when
         * no day is found, to an empty array and 0.
         */
        private void parseByDay() {
            String buf = mBuffer;
            int end = buf.length();
            int offset = mOffset;
            ArrayList<String> byDay = new ArrayList<String>();
            
            if (offset < end - 1) {
                Pattern p = Pattern.compile(PATTERN_BY_DAY);
                Matcher m = p.matcher(buf);
                while (m.find(offset)) {
                    if (offset < end - 1) {
                        String temp = buf.substring(offset, m.end());
                        byDay.add(temp);
                        offset = m.end();
                        mOffset = offset;
                        skipSpace();
                    }
                }
                
                int[] tempByDay = new int[byDay.size()];
                for (int i = 0; i < byDay.size(); i++) {
                    if (byDay.get(i).trim().equals("SU"))
                        tempByDay[i] = EventRecurrence.SU;
                    else if (byDay.get(i).trim().equals("MO"))
                        tempByDay[i] = EventRecurrence.MO;
                    else if (byDay.get(i).trim().equals("TU"))
                        tempByDay[i] = EventRecurrence.TU;
                    else if (byDay.get(i).trim().equals("WE"))
                        tempByDay[i] = EventRecurrence.WE;
                    else if (byDay.get(i).trim().equals("TH"))
                        tempByDay[i] = EventRecurrence.TH;
                    else if (byDay.get(i).trim().equals("FR"))
                        tempByDay[i] = EventRecurrence.FR;
                    else if (byDay.get(i).trim().equals("SA"))
                        tempByDay[i] = EventRecurrence.SA;
                }

                mRecur.byday = tempByDay;
                mRecur.bydayCount = tempByDay.length;
            }
        }

        /**
         * Reads numbers anchored at the local offset. After each number the local offset sits on
         * the character just past it, while skipSpace moves only mOffset, so the next match must
         * begin at that same character. The results replace bymonthday and its count.
         */
        private void parseByMonthDay() {
            String buf = mBuffer;
            int end = buf.length();
            int offset = mOffset;
            ArrayList<String> byMonthDay = new ArrayList<String>();
            
            if (offset < end - 1) {
                Pattern p = Pattern.compile(PATTERN_MONTH_DAY);
                Matcher m = p.matcher(buf);
                while (m.find(offset) && m.start() == offset) {
                    if (offset < end - 1) {
                        String temp = buf.substring(offset, m.end());
                        byMonthDay.add(temp);
                        offset = m.end();
                        mOffset = offset;
                        skipSpace();
                    }
                }
                
                int[] tempByMonthDay = new int[byMonthDay.size()];
                for (int i = 0; i < byMonthDay.size(); i++) {
                    tempByMonthDay[i] = Integer.parseInt(byMonthDay.get(i).trim());
                }
                
                mRecur.bymonthday = tempByMonthDay;
                mRecur.bymonthdayCount = tempByMonthDay.length;
            }
        }

        /**
         * Reads the month list in one anchored match and splits it at spaces; split drops trailing
         * empty pieces. The numbers are stored in bymonth and mOffset moves to the match end. For
         * "1 6 #2" this gives bymonth {1, 6}, with the offset on '#'.
         */
        private void parseMonthList() {
            String buf = mBuffer;
            int end = buf.length();
            int offset = mOffset;
            
            if (offset < end - 1) {
                Pattern p = Pattern.compile(PATTERN_MONTH_LIST);
                Matcher m = p.matcher(buf);
                
                if (m.find(offset) && m.start() == offset) {
                    String monthList = buf.substring(offset, m.end());
                    String[] temp = monthList.split(" ");
                    
                    if (temp.length > 0) {
                        int[] monthArr = new int[temp.length];
                        for (int i = 0; i < temp.length; i++) {
                            monthArr[i] = Integer.parseInt(temp[i]);
                        }
                        mRecur.bymonth = monthArr;
                        mRecur.bymonthCount = monthArr.length;
                    }
                    
                    mOffset = m.end();
                }
            }
        }

        /**
         * Same anchored number reading as parseByMonthDay, storing the numbers into byyearday.
         */
        private void parseByYearDay() {
            String buf = mBuffer;
            int end = buf.length();
            int offset = mOffset;
            ArrayList<String> tempByYearDay = new ArrayList<String>();
            
            if (offset < end - 1) {
                Pattern p = Pattern.compile(PATTERN_YEAR_DAY);
                Matcher m = p.matcher(buf);
                while (m.find(offset) && m.start() == offset) {
                    if (offset < end - 1) {
                        String temp = buf.substring(offset, m.end());
                        tempByYearDay.add(temp);
                        offset = m.end();
                        mOffset = offset;
                        skipSpace();
                    }
                }
                
                int[] byYearDay = new int[tempByYearDay.size()];
                for (int i = 0; i < tempByYearDay.size(); i++) {
                    byYearDay[i] = Integer.parseInt(tempByYearDay.get(i).trim());
                }
                
                mRecur.byyearday = byYearDay;
                mRecur.byyeardayCount = byYearDay.length;
            }
        }

        /**
         * Reads an optional "#n" count after at most one space. Without one, count stays as it was
         * and the offset doesn't move, so any remaining text makes to2445Format fail.
         */
        private void parseDuration() {
            skipSpace();
            String buf = mBuffer;
            int offset = mOffset;
            Pattern p = Pattern.compile(PATTERN_DURATION);
            Matcher m = p.matcher(buf);
            
            if (m.find(offset) && offset == m.start()) {
                mRecur.count = Integer.parseInt(m.group(1));
                mOffset = m.end();
            }
        }

        /**
         * Resets all parse state so the transformer can take a new rule. It is needed between
         * to2445Format calls, which don't reset mRecur.
         */
        public void clear() {
            mRecur = new EventRecurrence();
            mBuffer = null;
            mOffset = 0;
        }
        
        /**
         * Builds the 1.0 text from an EventRecurrence: the frequency code, the interval (0 written
         * as 1), the list that fits the type, then " #count" and the until value when present.
         * Example: WEEKLY, interval 2, byday MO and WE, count 4 gives "W2 MO WE #4".
         */
        public String toV10 (EventRecurrence rule) {
            StringBuilder builder = new StringBuilder();
            switch (rule.freq) {
            case EventRecurrence.DAILY:
                builder.append("D");
                mCurrentRule = TYPE_DAILY;
                break;
            case EventRecurrence.WEEKLY:
                builder.append("W");
                mCurrentRule = TYPE_WEEKLY;
                break;
            case EventRecurrence.MONTHLY:
                builder.append("M");
                // MONTHLY becomes MD when month days are set, else MP when week days are set;
                // month days win if both are present.
                if (rule.bymonthdayCount > 0) {
                    builder.append("D");
                    mCurrentRule = TYPE_MONTHLY_BY_DAY;
                } else if (rule.bydayCount > 0) {
                    builder.append("P");
                    mCurrentRule = TYPE_MONTHLY_BY_POS;
                }
                break;
            case EventRecurrence.YEARLY:
                // YEARLY becomes YD when week days are set, otherwise YM.
                if (rule.bydayCount > 0) {
                    builder.append("YD");
                    mCurrentRule = TYPE_YEARLY_BY_DAY;
                } else {
                    builder.append("YM");
                    mCurrentRule = TYPE_YEARLY_BY_MONTH;
                }
                break;
            }
            
            if (rule.interval == 0) {
                builder.append(1);
            } else {
                builder.append(rule.interval);
            }
            // Daily rules append no list here. This switch reads mCurrentRule as the frequency
            // switch above left it.
            switch (mCurrentRule) {
            case TYPE_WEEKLY:
                for (int i = 0; i < rule.bydayCount; i++) {
                    builder.append(" ").append(day2String(rule.byday[i]));
                }
                break;
            case TYPE_MONTHLY_BY_POS:
                if (rule.bydayCount > 0) {
                    for (int i = 0; i < rule.bydayCount; i++) {
                        appendByDay(rule, builder, i);
                    }
                }
                break;
            case TYPE_MONTHLY_BY_DAY:
                if (rule.bymonthdayCount > 0) {
                    for (int i = 0; i < rule.bymonthdayCount; i++) {
                        builder.append(" ").append(rule.bymonthday[i]);
                    }
                }
                break;
            case TYPE_YEARLY_BY_MONTH:
                for (int i = 0; i < rule.bymonthCount; i++) {
                    builder.append(" ").append(rule.bymonth[i]);
                }
                break;
            case TYPE_YEARLY_BY_DAY:
                for (int i = 0; i < rule.byyeardayCount; i++) {
                    builder.append(" ").append(rule.byyearday[i]);
                }
                break;
            }
            // The count is appended even when it is 0, giving " #0".
            builder.append(" #").append(rule.count);
            if (!TextUtils.isEmpty(rule.until)) {
                builder.append(" ").append(rule.until);
            }
            return builder.toString();
        }
        
        /**
         * Maps an EventRecurrence day constant to its two-letter code. Any other value throws
         * IllegalArgumentException, which propagates out of toV10.
         */
        private static String day2String(int day) {
            switch (day) {
            case EventRecurrence.SU:
                return "SU";
            case EventRecurrence.MO:
                return "MO";
            case EventRecurrence.TU:
                return "TU";
            case EventRecurrence.WE:
                return "WE";
            case EventRecurrence.TH:
                return "TH";
            case EventRecurrence.FR:
                return "FR";
            case EventRecurrence.SA:
                return "SA";
            default:
                throw new IllegalArgumentException("bad day argument: " + day);
            }
        }
        
        /**
         * Writes one weekday with its position: bydayNum 2 gives " 2+ MO", -1 gives " 1- MO", and
         * 0 gives just " MO". bydayNum and byday must both have an entry at i.
         */
        private static void appendByDay(EventRecurrence rule,
                StringBuilder builder, int i) {
            builder.append(" ");

            int n = rule.bydayNum[i];
            if (n != 0) {
                if (n > 0) {
                    builder.append(n).append("+");
                } else {
                    n *= -1;
                    builder.append(n).append("-");
                }
                builder.append(" ");
            }

            String str = day2String(rule.byday[i]);
            builder.append(str);
        }
    }
}
