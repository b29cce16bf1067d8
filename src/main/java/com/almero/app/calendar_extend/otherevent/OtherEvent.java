/*
 * Builds all-day Event objects for a range of Julian days from four sources: contact birthday and
 * anniversary rows (dated in the solar or the lunar calendar), rows from an external tasks content
 * provider, per-day lookups in HolidayData, and a fixed holiday table for one month. Each add
 * method appends to the caller's list. Each event gets a negative CUSTOM_EVENT_ID_* value, a start
 * at UTC midnight, an end at the next UTC midnight, and start and end Julian days trimmed to the
 * same day. Lunar dates are converted in both directions through SkyLunarDateConvert.
 * clickOtherEvent later reads those ids and the "id." prefix of each title to open the matching
 * screen.
 */
package com.almero.app.calendar_extend.otherevent;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.almero.app.calendar_extend.Event;
import com.almero.app.calendar_extend.GeneralPreferences;
import com.almero.app.calendar_extend.R;
import com.android.calendarcommon.SkyLunarDate;
import com.android.calendarcommon.SkyLunarDateConvert;
import com.android.calendarcommon.SkyLunarTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The class holds only constants and the shared instance, so each call depends only on its
 * arguments, the preferences and the providers it queries.
 */
public class OtherEvent {

    /**
     * Ids for generated events, which clickOtherEvent compares against event.id to pick an action.
     * _HOLIDAY is used by both holiday methods and _TODO by tasks. _CONTACT_FACEBOOK marks
     * birthdays whose account type matches the one checked in addContactsEvent. _CONTACT_2 marks
     * anniversaries, except in the per-day path with mFromMonthList false, where anniversaries
     * also get _CONTACT.
     */
    public static final long CUSTOM_EVENT_ID_HOLIDAY                = -2;
    public static final long CUSTOM_EVENT_ID_CONTACT                = -3;
    public static final long CUSTOM_EVENT_ID_CONTACT_2              = -4;
    public static final long CUSTOM_EVENT_ID_CONTACT_FACEBOOK       = -5;
    public static final long CUSTOM_EVENT_ID_TODO                   = -6;
    
    // fields for todo
    public static final String COLUMN_NAME_TASK_TASKID              = "id";
    public static final String COLUMN_NAME_TASK_TITLE               = "title";
    /**
     * due is read with getLong and compared against the millisecond bounds built in addTodoEvent.
     * title is the secondary sort key, and the value of the id column becomes the prefix of the
     * event title.
     */
    public static final String COLUMN_NAME_TASK_DUE                 = "due";
    public static final String COLUMN_NAME_TASK_DELETED             = "deleted";
    
    /**
     * Created eagerly when the class loads; getInstance returns this same object on every call.
     */
    private static OtherEvent mInstance = new OtherEvent();

    public static OtherEvent getInstance() {
        return mInstance;
    }
    
    // get data from contacts
    public boolean addContactsEvent(Context context, ArrayList<Event> events,
                                    int startDay, int endDay, final boolean mFromMonthList) {
        // Appends contact birthday and anniversary events that fall in startDay..endDay and
        // returns true on every path, including when both display switches are off or the year is
        // out of range. mAddDays counts the days inclusively: a 42-day range is above 31 and takes
        // the month branch, which queries three whole months, while a range of 31 days or fewer
        // takes the per-day branch.
        int mAddDays = endDay - startDay + 1;
        Time mChkLocal = new Time();

        // setJulianDay puts mChkLocal at local midnight of startDay, so its year and normalized
        // millis below describe the first requested day.
        mChkLocal.setJulianDay(startDay);
        
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(context);
        boolean mEnableDispContact = prefs.getBoolean("preferences_display_contact_event", false);
        boolean mEnableDispFacebookEvent = prefs.getBoolean("preferences_display_facebook_birthday", false);
        // With both switches off, no query runs and nothing is added; the method still returns
        // true.
        if (!mEnableDispContact && !mEnableDispFacebookEvent) {
            return true;
        }

        // Ranges whose first day falls before 1970 or after 2036 add no contact events.
        if (mChkLocal.year < 1970 || mChkLocal.year > 2036) {
            return true;
        }
        
        if (mAddDays > 31) {    // Month Mode

            // Get from - to dates (solar)
            Calendar c = Calendar.getInstance();
            c.clear();

            // The millis are in local time because normalize(true) ignores DST.
            c.setTimeInMillis(mChkLocal.normalize(true) - DateUtils.DAY_IN_MILLIS);
            
            // Index 0 is the month before the middle, 1 is the middle month, 2 is the month after,
            // and all months are 1-based; the lunar arrays below use the same layout.
            int[] mPeriodMonth = new int[3];    // [0]:from, [1]:current, [2]:to
            int[] mPeriodYear = new int[3];     // [0]:from, [1]:current, [2]:to
            
            // When the day before the range is after the 21st, that month becomes "from". For
            // example, 28 February 2022 gives February, March and April 2022. Otherwise that month
            // is the middle one: 5 January 2022 gives December 2021, January 2022 and February
            // 2022.
            if (c.get(Calendar.DAY_OF_MONTH) > 21) {
                mPeriodMonth[0] = c.get(Calendar.MONTH) + 1;    // from
                mPeriodYear[0] = c.get(Calendar.YEAR);
                
                // Month 12 wraps to month 1 of the next year; the same wrap is applied between the
                // middle and "to" months in both branches.
                if (mPeriodMonth[0] == 12) {
                    mPeriodMonth[1] = 1;         // current
                    mPeriodYear[1] = mPeriodYear[0] + 1;
                } else {
                    mPeriodMonth[1] = mPeriodMonth[0] + 1;
                    mPeriodYear[1] = mPeriodYear[0];
                }
                
                if (mPeriodMonth[1] == 12) {
                    mPeriodMonth[2] = 1;         // to
                    mPeriodYear[2] = mPeriodYear[1] + 1;
                } else {
                    mPeriodMonth[2] = mPeriodMonth[1] + 1;
                    mPeriodYear[2] = mPeriodYear[1];
                }
            } else {
                // The previous month comes from stepping back from the middle month, so January
                // steps back to December of the year before.
                mPeriodMonth[1] = c.get(Calendar.MONTH) + 1;
                mPeriodYear[1] = c.get(Calendar.YEAR);
                
                if (mPeriodMonth[1] == 1) {
                    mPeriodMonth[0] = 12;
                    mPeriodYear[0] = mPeriodYear[1] - 1;
                } else {
                    mPeriodMonth[0] = mPeriodMonth[1] - 1;
                    mPeriodYear[0] = mPeriodYear[1];
                }
                
                if (mPeriodMonth[1] == 12) {
                    mPeriodMonth[2] = 1;
                    mPeriodYear[2] = mPeriodYear[1] + 1;
                } else {
                    mPeriodMonth[2] = mPeriodMonth[1] + 1;
                    mPeriodYear[2] = mPeriodYear[1];
                }
            }
            
            // Get from - to dates (lunar)
            int[] mLunarMonth = new int[3];
            int[] mLunarYear = new int[3];
            // Converts the 1st of the middle solar month to lunar; true is the solar-to-lunar
            // direction, since the solar fields are set and the lunar fields read. The lunar
            // neighbours are one month number either side, and leap months are not counted.
            SkyLunarDate lunarDate = new SkyLunarDate();
            lunarDate.solarYear = (short)mPeriodYear[1];
            lunarDate.solarMonth = (byte)mPeriodMonth[1];
            lunarDate.solarDay = 1;
            lunarDate.isLeapMonth = false;
            SkyLunarDateConvert.convertDate(lunarDate, true);
            
            // Leap month information is dropped here; the three lunar filters match on the month
            // number only.
            mLunarMonth[1] = lunarDate.lunarMonth;
            mLunarYear[1] = lunarDate.lunarYear;
            if (mLunarMonth[1] == 1) {
                mLunarMonth[0] = 12;
                mLunarYear[0] = mLunarYear[1] - 1;
            } else {
                mLunarMonth[0] = mLunarMonth[1] - 1;
                mLunarYear[0] = mLunarYear[1];
            }
            
            if (mLunarMonth[1] == 12) {
                mLunarMonth[2] = 1;
                mLunarYear[2] = mLunarYear[1] + 1;
            } else {
                mLunarMonth[2] = mLunarMonth[1] + 1;
                mLunarYear[2] = mLunarYear[1];
            }
            
            // Query contacts db tables
            Cursor cursorContact;
            // Three passes, one per solar and lunar month pair, each with its own query and
            // cursor.
            for (int i = 0; i < 3; i++) {
                String filter;
                // Builds zero-padded GLOB patterns: month 3 gives "*-03-*" and month 11 gives
                // "*-11-*". The pattern matches both "1985-03-14" and the yearless "--03-14".
                if (mPeriodMonth[i] > 9) {
                    filter = "*-" + mPeriodMonth[i] + "-*";
                } else {
                    filter = "*-0" + mPeriodMonth[i] + "-*";
                }
                String lunarFilter;
                if (mLunarMonth[i] > 9) {
                    lunarFilter = "*-" + mLunarMonth[i] + "-*";
                } else {
                    lunarFilter = "*-0" + mLunarMonth[i] + "-*";
                }
                // In SQL, AND binds tighter than OR. The selection therefore returns standard
                // contact event rows whose date matches the solar month, plus lunar event rows
                // whose date matches the lunar month.
                cursorContact = context.getContentResolver().query(ContactsInfo.CONTENT_URI,  
                        ContactsInfo.DATA_PROJECTION, "mimetype=? AND data1 GLOB ? OR mimetype=? AND data1 GLOB ?",
                        new String[] { "vnd.android.cursor.item/contact_event", filter,
                                       "vnd.almero.cursor.item/lunar_event", lunarFilter},
                                       ContactsInfo.ORDER_BY);
                // A null cursor skips only this month; the other passes still run.
                if (cursorContact == null)
                    continue;
                
                try {
                     while (cursorContact.moveToNext()) {
                         // Columns are read by position from DATA_PROJECTION: 0 event type, 1 date
                         // text, 2 contact id, 3 display name, 4 account type, 5 user id, 6 lunar
                         // flag. The per-day branch reads the same positions, so reordering the
                         // projection breaks both branches.
                         long mLongID = cursorContact.getLong(2);
                         String mDisplayName = cursorContact.getString(3);
                         String mCustomLabel = cursorContact.getString(1);
                         int mEventType = cursorContact.getInt(0);
                         String mAcntType = cursorContact.getString(4);
                         String mUserID = cursorContact.getString(5);
                         // mLunarFlag 1 or 2 marks a lunar date, non-leap or leap per the comments
                         // below. Any other value is treated as solar.
                         int mLunarFlag = cursorContact.getInt(6);
 
                         // Rows are dropped before any Event is built if they have no display
                         // name, a type other than birthday or anniversary, or no date text.
                         if (mDisplayName == null || mDisplayName.length() == 0) {
                             continue;
                         }
                         if (mEventType != CommonDataKinds.Event.TYPE_BIRTHDAY &&
                             mEventType != CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                             continue;
                         }
                         if (TextUtils.isEmpty(mCustomLabel)) {
                             continue;
                         }
 
                         Event event = new Event();
                         // A birthday from the matching account type needs
                         // preferences_display_facebook_birthday and also carries the user id,
                         // which clickOtherEvent uses. Other birthdays and all anniversaries need
                         // preferences_display_contact_event. A row whose source is switched off
                         // is skipped.
                         if (mEventType == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                             if (mAcntType != null && mAcntType.equals("com.almero.sns.socialplus.facebook")) {
                                if (mEnableDispFacebookEvent) {
                                   event.id = CUSTOM_EVENT_ID_CONTACT_FACEBOOK;
                                   event.user_id = mUserID;
                                } else {
                                   continue;
                                }
                             } else {
                                if (mEnableDispContact) {
                                   event.id = CUSTOM_EVENT_ID_CONTACT;
                                } else {
                                   continue;
                                }
                             }
                         } else {
                            if (mEnableDispContact) {
                               event.id = CUSTOM_EVENT_ID_CONTACT_2;
                            } else {
                               continue;
                            }
                         }
                         // Every contact event uses the other_event_color resource and counts as
                         // all-day.
                         event.allDay = true;
                         event.color = context.getResources().getColor(R.color.other_event_color);
                         // clickOtherEvent reads the text before the first '.' as the contact id,
                         // so the numeric id must stay at the front of the title.
                         event.title = mLongID + "." + mDisplayName;

                         // Check this event is legacy date
                         if (mCustomLabel.charAt(0) == '-') {
                             // No year given, use 1970
                             mCustomLabel = "1970" + mCustomLabel.substring(1);
                         }
                         // By this point a yearless label such as "--03-14" has become
                         // "1970-03-14". The parse and cevent both use the default time zone, so
                         // cevent's year, month and day equal the text. Text that fails to parse
                         // drops the row.
                         SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
                         Date d = new Date();
                         Calendar cevent = Calendar.getInstance();
                         cevent.clear();
                         try {
                             d = mFormat.parse(mCustomLabel);
                             cevent.setTimeInMillis(d.getTime());
                             // A date whose stored year is later than the pass year is skipped.
                             // For lunar rows in that same year, a pass month earlier than the
                             // stored month is also skipped: stored 2022-05-10 with pass month 3
                             // of 2022 is dropped. Solar rows in their own year pass whatever the
                             // month.
                             if (mPeriodYear[i] >= cevent.get(Calendar.YEAR)) {
                                 if (mLunarFlag==1 || mLunarFlag==2) {      // 1: lunar(non-leap), 2: lunar(leap)
                                     if (mPeriodYear[i] == cevent.get(Calendar.YEAR)) {
                                         if (mPeriodMonth[i] < cevent.get(Calendar.MONTH) + 1) {
                                             continue;
                                         }
                                     }
                                 }
                             } else {
                                 continue;
                             }
                         } catch (ParseException e) {
                             continue;
                         }
 
                         // Picks the year for this occurrence. A lunar date belongs to the lunar
                         // year, which can lag the solar one: if pass year 2023 maps to lunar year
                         // 2022, the date is built in 2022. A solar date simply takes the pass
                         // year.
                         if (mLunarFlag==1 || mLunarFlag==2) {  // 1: lunar(non-leap), 2: lunar(leap)
                             if (mPeriodYear[i] > mLunarYear[i]) {
                                 cevent.set(Calendar.YEAR, mPeriodYear[i] - 1);
                             } else {
                                 cevent.set(Calendar.YEAR, mPeriodYear[i]);
                             }
                         } else {
                             cevent.set(Calendar.YEAR, mPeriodYear[i]);
                         }

                         // Working in UTC makes startMillis and endMillis UTC midnights, so the
                         // Julian days below do not move with the device time zone.
                         Time t = new Time();
                         t.timezone = "UTC";

                         if (mLunarFlag==1 || mLunarFlag==2) {  // 1: lunar(non-leap), 2: lunar(leap)
                             // Lunar-dated anniversaries are dropped; only lunar birthdays are
                             // converted.
                             if (mEventType != CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                 continue;
                             }
                             SkyLunarDate date = new SkyLunarDate();
                             if (mLunarFlag==1) {
                                 // cevent now holds the chosen lunar year with the stored lunar
                                 // month and day; false below converts from lunar to solar.
                                 date.lunarYear = (short)cevent.get(Calendar.YEAR);
                                 date.lunarMonth = (byte)(cevent.get(Calendar.MONTH) + 1);
                                 date.lunarDay = (byte)cevent.get(Calendar.DATE);
                                 date.isLeapMonth = false;
                                 // This converts the lunar date to solar, then converts back to
                                 // check the leap flag. A non-leap entry that round-trips to a
                                 // leap month is dropped, and a leap entry (mLunarFlag 2) that does
                                 // not land in a leap month is dropped.
                                 SkyLunarDateConvert.convertDate(date, false);
                                 SkyLunarDate chkDate = new SkyLunarDate();
                                 chkDate.solarYear = date.solarYear;
                                 chkDate.solarMonth = date.solarMonth;
                                 chkDate.solarDay = date.solarDay;
                                 SkyLunarDateConvert.convertDate(chkDate, true);
                                 if (chkDate.isLeapMonth) {
                                     continue;
                                 }
                             } else {
                                 date.lunarYear = (short)cevent.get(Calendar.YEAR);
                                 date.lunarMonth = (byte)(cevent.get(Calendar.MONTH) + 1);
                                 date.lunarDay = (byte)cevent.get(Calendar.DATE);
                                 date.isLeapMonth = true;
                                 SkyLunarDateConvert.convertDate(date, false);
                                 SkyLunarDate chkDate = new SkyLunarDate();
                                 chkDate.solarYear = date.solarYear;
                                 chkDate.solarMonth = date.solarMonth;
                                 chkDate.solarDay = date.solarDay;
                                 SkyLunarDateConvert.convertDate(chkDate, true);
                                 if (!chkDate.isLeapMonth) {    // Not legal
                                     continue;
                                 }
                             }
                             // Time months are 0-based and SkyLunarDate months are 1-based, hence
                             // the minus one; the converted solar day becomes the event start.
                             t.year = date.solarYear;
                             t.month = date.solarMonth - 1;
                             t.monthDay = date.solarDay;
                             t.hour = 0;
                             t.minute = 0;
                             t.second = 0;
                             t.timezone = "UTC";
                             event.startMillis = t.normalize(true);

                             // Moves cevent to the converted solar day so the end computed below
                             // is the day after that day, not after the lunar numbers.
                             cevent.set(date.solarYear, date.solarMonth - 1, date.solarDay);
                         } else {
                             // For solar dates, cevent already has the pass year with the stored
                             // month and day, and it is copied straight into UTC fields.
                             t.year = cevent.get(Calendar.YEAR);
                             t.month = cevent.get(Calendar.MONTH);
                             t.monthDay = cevent.get(Calendar.DATE);
                             t.hour = 0;
                             t.minute = 0;
                             t.second = 0;
                             t.timezone = "UTC";
                             event.startMillis = t.normalize(true);
                         }
 
                         // The end is midnight of the next day. Calendar carries over into the
                         // next month and year, so 31 December ends on 1 January.
                         cevent.add(Calendar.DATE, 1);
                         t.year = cevent.get(Calendar.YEAR);
                         t.month = cevent.get(Calendar.MONTH);
                         t.monthDay = cevent.get(Calendar.DATE);
                         t.timezone = "UTC";
                         event.endMillis = t.normalize(true);
                         // Minutes from midnight: 0 to 24*60 spans the whole day.
                         event.startTime = 0;
                         event.endTime = 24*60;
 
 
                         Time mcTime = new Time();
                         mcTime.timezone = "UTC";
                         mcTime.set(event.startMillis);
                         // mcTime is in UTC, so gmtoff is 0 and these are the UTC dates of the
                         // start and end millis.
                         event.startDay = mcTime.getJulianDay(event.startMillis, mcTime.gmtoff);
                         mcTime.set(event.endMillis);
                         event.endDay = mcTime.getJulianDay(event.endMillis, mcTime.gmtoff);
 
                         // endTime is the hour and minute of the end instant, which here is always
                         // midnight, so it is 0.
                         int endTime = mcTime.hour * 60 + mcTime.minute;
                         // An end at exactly midnight does not reach that day, so endDay is pulled
                         // back: a start on day J ends at J+1 and becomes J..J.
                         if (endTime == 0 && event.endDay > event.startDay) {
                             event.endDay--;
                         }
 
                         // Keeps only events that overlap the requested range; each month pass
                         // fetches a whole month, which can reach past startDay..endDay.
                         if (event.startDay > endDay || event.endDay < startDay) {
                             continue;
                         }
 
                         events.add(event);
                     }
                 } finally {
                     // The finally block closes the cursor even when a row throws partway through
                     // the loop.
                     cursorContact.close();
                 }
            }
        } else {    // DWM Mode
            // Get from - to dates
            Calendar c = Calendar.getInstance();
            c.clear();

            // The per-day branch also starts from the day before startDay.
            c.setTimeInMillis(mChkLocal.normalize(true) - DateUtils.DAY_IN_MILLIS);
            
            int[] mPeriodDate = new int[3];         // [0]:year, [1]:month, [2]:day
            SkyLunarDate lunarDate;
            // Walks mAddDays+2 days, from startDay-1 to endDay+1, with one query per day: a
            // one-day range makes 3 queries and a 7-day range makes 9. c advances in the loop
            // header, so a continue still moves on to the next day.
            for (int mCntDay=0; mCntDay<(mAddDays+2); mCntDay++, c.add(Calendar.DATE, 1)) {
                mPeriodDate[0] = c.get(Calendar.YEAR);
                mPeriodDate[1] = c.get(Calendar.MONTH) + 1;
                mPeriodDate[2] = c.get(Calendar.DATE);

                // The from - to date (lunar)
                lunarDate = new SkyLunarDate();
                lunarDate.solarYear = (short)mPeriodDate[0];
                lunarDate.solarMonth = (byte)mPeriodDate[1];
                lunarDate.solarDay = (byte)mPeriodDate[2];
                // The lunar form of this solar day feeds the lunar filter, the year choice and the
                // leap checks below.
                SkyLunarDateConvert.convertDate(lunarDate, true);
                
                // Make search parameters
                String filter;
                // Pads both parts to two digits: 5 March gives "*-03-05*" and 14 November gives
                // "*-11-14*", matching both dated and yearless labels for that day.
                if (mPeriodDate[1] > 9) {
                    if (mPeriodDate[2] > 9) {
                        filter = "*-" + mPeriodDate[1] + "-" + mPeriodDate[2] + "*";
                    } else {
                        filter = "*-" + mPeriodDate[1] + "-0" + mPeriodDate[2] + "*";
                    }
                } else {
                    if (mPeriodDate[2] > 9) {
                        filter = "*-0" + mPeriodDate[1] + "-" + mPeriodDate[2] + "*";
                    } else {
                        filter = "*-0" + mPeriodDate[1] + "-0" + mPeriodDate[2] + "*";
                    }
                }
                String lunarFilter;
                if (lunarDate.lunarMonth > 9) {
                    if (lunarDate.lunarDay > 9) {
                        lunarFilter = "*-" + lunarDate.lunarMonth + "-" + lunarDate.lunarDay + "*";
                    } else {
                        lunarFilter = "*-" + lunarDate.lunarMonth + "-0" + lunarDate.lunarDay + "*";
                    }
                } else {
                    if (lunarDate.lunarDay > 9) {
                        lunarFilter = "*-0" + lunarDate.lunarMonth + "-" + lunarDate.lunarDay + "*";
                    } else {
                        lunarFilter = "*-0" + lunarDate.lunarMonth + "-0" + lunarDate.lunarDay + "*";
                    }
                }
                
                // Query contacts db tables
                Cursor cursorContact = context.getContentResolver().query(ContactsInfo.CONTENT_URI, 
                        ContactsInfo.DATA_PROJECTION, "mimetype=? AND data1 GLOB ? OR mimetype=? AND data1 GLOB ?",
                        new String[] { "vnd.android.cursor.item/contact_event", filter, 
                                       "vnd.almero.cursor.item/lunar_event", lunarFilter},
                                       ContactsInfo.ORDER_BY);
                 // A null cursor skips only this day.
                 if (cursorContact == null)
                     continue;

                 try {
                     while (cursorContact.moveToNext()) {
                         // Same column positions and the same three skip rules as the month
                         // branch.
                         long mLongID = cursorContact.getLong(2);
                         String mDisplayName = cursorContact.getString(3);
                         String mCustomLabel = cursorContact.getString(1);
                         int mEventType = cursorContact.getInt(0);
                         String mAcntType = cursorContact.getString(4);
                         String mUserID = cursorContact.getString(5);
                         int mLunarFlag = cursorContact.getInt(6);

                         if (mDisplayName == null || mDisplayName.length() == 0) {
                             continue;
                         }
 
                         if (mEventType != CommonDataKinds.Event.TYPE_BIRTHDAY &&
                             mEventType != CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                             continue;
                         }
 
                         if (TextUtils.isEmpty(mCustomLabel)) {
                             continue;
                         }
 
                         // Id rules depend on mFromMonthList. When it is true they match the month
                         // branch, where anniversaries get _CONTACT_2. When it is false, both
                         // birthdays and anniversaries get _CONTACT, or the facebook id for the
                         // matching account type, and each still requires its display switch.
                         Event event = new Event();
 
                         // get birthday from contact/google/facebook
                         if (mFromMonthList) {
                             if (mEventType == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                if (mAcntType != null && mAcntType.equals("com.almero.sns.socialplus.facebook")) {
                                   if (mEnableDispFacebookEvent) {
                                      event.id = CUSTOM_EVENT_ID_CONTACT_FACEBOOK;
                                      event.user_id = mUserID;
                                   } else {
                                      continue;
                                   }
                                } else {
                                   if (mEnableDispContact) {
                                      event.id = CUSTOM_EVENT_ID_CONTACT;
                                   } else {
                                      continue;
                                   }
                                }
                             } else {
                                if (mEnableDispContact) {
                                   event.id = CUSTOM_EVENT_ID_CONTACT_2;
                                } else {
                                   continue;
                                }
                             }
                         } else {
                             if (mAcntType != null && mAcntType.equals("com.almero.sns.socialplus.facebook")) {
                                if (mEnableDispFacebookEvent) {
                                   event.id = CUSTOM_EVENT_ID_CONTACT_FACEBOOK;
                                   event.user_id = mUserID;
                                } else {
                                   continue;
                                }
                             } else {
                                if (mEnableDispContact) {
                                   event.id = CUSTOM_EVENT_ID_CONTACT;
                                } else {
                                   continue;
                                }
                             }
                         }
                         // The title gets the same contact-id prefix as in the month branch, so
                         // clickOtherEvent can parse either form.
                         event.allDay = true;
                         event.color = context.getResources().getColor(R.color.other_event_color);

                        // set title
                        if (mFromMonthList) {
                            // Month-list titles hold only the name. Other views insert the
                            // localized birthday or anniversary label, as in "42.<label> Name",
                            // and the id still comes before the first '.'.
                            event.title = mLongID + "." + mDisplayName;
                        } else {
                            if (mEventType == CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                event.title = mLongID + "."
                                        + context.getResources().getString(R.string.contact_event_birthday)
                                        + " " + mDisplayName;
                            } else {
                                event.title = mLongID + "."
                                        + context.getResources().getString(R.string.contact_event_anniversary)
                                        + " " + mDisplayName;
                            }
                        }

                        // Check this event is legacy date
                        if (mCustomLabel.charAt(0) == '-') {
                             // No year given, use 1970
                             mCustomLabel = "1970" + mCustomLabel.substring(1);
                        }
                        // The yearless label has already been rewritten to 1970 above; parsing,
                        // the time zone and the skip on failure work as in the month branch.
                        SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date d = new Date();
                        Calendar cevent = Calendar.getInstance();
                        cevent.clear();
                        try {
                             d = mFormat.parse(mCustomLabel);
                             cevent.setTimeInMillis(d.getTime());
                             // The same year and month gate as the month branch, checked against
                             // this queried day's solar year and month.
                             if (mPeriodDate[0] >= cevent.get(Calendar.YEAR)) {
                                 if (mLunarFlag==1 || mLunarFlag==2) {      // 1: lunar(non-leap), 2: lunar(leap)
                                     if (mPeriodDate[0] == cevent.get(Calendar.YEAR)) {
                                         if (mPeriodDate[1] < cevent.get(Calendar.MONTH) + 1) {
                                             continue;
                                         }
                                     }
                                 }
                             } else {
                                 continue;
                             }
                             
                        } catch (ParseException e) {
                             continue;
                        }
                        
                        if (mLunarFlag==1 || mLunarFlag==2) {  // 1: lunar(non-leap), 2: lunar(leap)
                             // Uses the lunar year of the queried day. A solar day in 2023 that
                             // still falls in lunar year 2022 builds the stored lunar date in
                             // 2022.
                             if (mPeriodDate[0] > lunarDate.lunarYear) {
                                 cevent.set(Calendar.YEAR, mPeriodDate[0] - 1);
                             } else {
                                 cevent.set(Calendar.YEAR, mPeriodDate[0]);
                             }
                        } else {
                             cevent.set(Calendar.YEAR, mPeriodDate[0]);
                        }

                        // A UTC Time, so the start and end become UTC midnights.
                        Time t = new Time();
                        t.timezone = "UTC";

                        if (mLunarFlag==1 || mLunarFlag==2) {  // 1: lunar(non-leap), 2: lunar(leap)
                            if (mEventType != CommonDataKinds.Event.TYPE_BIRTHDAY) {
                                continue;
                            }
                            SkyLunarDate date = new SkyLunarDate();
                            if (mLunarFlag==1) {
                                // Here the leap state of the queried day decides: a non-leap entry
                                // is skipped on days inside a leap month, and a leap entry is
                                // skipped on days outside one. The query matched only the lunar
                                // month and day numbers, so this check separates a leap month from
                                // the ordinary month with the same number.
                                if (lunarDate.isLeapMonth) {
                                    continue;
                                }
                                date.lunarYear = (short)cevent.get(Calendar.YEAR);
                                date.lunarMonth = (byte)(cevent.get(Calendar.MONTH) + 1);
                                date.lunarDay = (byte)cevent.get(Calendar.DATE);
                                date.isLeapMonth = false;
                                SkyLunarDateConvert.convertDate(date, false);
                            } else {
                                if (!lunarDate.isLeapMonth) {
                                    continue;
                                }
                                date.lunarYear = (short)cevent.get(Calendar.YEAR);
                                date.lunarMonth = (byte)(cevent.get(Calendar.MONTH) + 1);
                                date.lunarDay = (byte)cevent.get(Calendar.DATE);
                                date.isLeapMonth = true;
                                SkyLunarDateConvert.convertDate(date, false);
                            }
                            // The converted solar date becomes the UTC-midnight start, and cevent
                            // follows it so the end is the next day.
                            t.year = date.solarYear;
                            t.month = date.solarMonth - 1;
                            t.monthDay = date.solarDay;
                            t.hour = 0;
                            t.minute = 0;
                            t.second = 0;
                            t.timezone = "UTC";
                            event.startMillis = t.normalize(true);

                            cevent.set(date.solarYear, date.solarMonth - 1, date.solarDay);
                        } else {
                            t.year = cevent.get(Calendar.YEAR);
                            t.month = cevent.get(Calendar.MONTH);
                            t.monthDay = cevent.get(Calendar.DATE);
                            t.hour = 0;
                            t.minute = 0;
                            t.second = 0;
                            t.timezone = "UTC";
                            event.startMillis = t.normalize(true);
                        }
 
                        // The end is midnight after the start, with month and year rollover
                        // handled by Calendar.
                        cevent.add(Calendar.DATE, 1);
                        t.year = cevent.get(Calendar.YEAR);
                        t.month = cevent.get(Calendar.MONTH);
                        t.monthDay = cevent.get(Calendar.DATE);
                        t.timezone = "UTC";
                        event.endMillis = t.normalize(true);
                        event.startTime = 0;
                        event.endTime = 24*60;
 
                        // The Julian days and the endDay decrement work as in the month branch,
                        // leaving startDay equal to endDay.
                        Time mcTime = new Time();
                        mcTime.timezone = "UTC";
                        mcTime.set(event.startMillis);
                        event.startDay = mcTime.getJulianDay(event.startMillis, mcTime.gmtoff);
                        mcTime.set(event.endMillis);
                        event.endDay = mcTime.getJulianDay(event.endMillis, mcTime.gmtoff);
 
                        int endTime = mcTime.hour * 60 + mcTime.minute;
                        if (endTime == 0 && event.endDay > event.startDay) {
                             event.endDay--;
                        }
 
                        // Events dated on the padding days startDay-1 and endDay+1 fall outside
                        // the range and are dropped here.
                        if (event.startDay > endDay || event.endDay < startDay) {
                             continue;
                        }
 
                        events.add(event);
                     }
                 } finally {
                     cursorContact.close();
                 }
            }
        }
        
        return true;
    }
    
    // get data from SkyTodo App.
    public boolean addTodoEvent(Context context, ArrayList<Event> events, int startDay, int endDay) {
        boolean mOK = false;
        
        SharedPreferences prefs = GeneralPreferences.getSharedPreferences(context);
        // Tasks are shown only when preferences_display_todo is set; it defaults to false.
        boolean mEnableDispTodo = prefs.getBoolean("preferences_display_todo", false);
        if (!mEnableDispTodo) {
            return mOK;
        }
        
        Time mTime = new Time();                    // set start time
        // The lower bound is local midnight of startDay-1.
        mTime.setJulianDay(startDay - 1);
        long mQueryStartTime = mTime.normalize(true);

        mTime = new Time();                         // set end time
        // The upper bound is local midnight of endDay+1. Both bounds are exclusive, so for
        // startDay equal to endDay equal to J, tasks due on J-1 or on J are fetched.
        mTime.setJulianDay(endDay + 1);
        long mQueryEndTime = mTime.normalize(true);
        
        // Query data from sky todo app.
        mOK = true;
        // Deleted rows and rows with due 0 (no due date) are excluded. The bounds are formatted
        // straight into the selection as numbers, in ASCII digits whatever the locale. Results
        // are ordered by due time, then title.
        Cursor cursorTodo = context.getContentResolver().query(
                                 Uri.parse("content://com.almero.app.skytodo/tasks"),
                                 null,
                                 String.format(Locale.US, "%s=0 and %s!=0 and (%d < %s and %d > %s)",
                                 COLUMN_NAME_TASK_DELETED, COLUMN_NAME_TASK_DUE, 
                                 mQueryStartTime, COLUMN_NAME_TASK_DUE,
                                 mQueryEndTime, COLUMN_NAME_TASK_DUE),
                                 null,
                                 COLUMN_NAME_TASK_DUE + " ASC, " + COLUMN_NAME_TASK_TITLE + " ASC");
        // With a null projection all columns come back, so each one is found by name with
        // getColumnIndex.
        if (cursorTodo != null) {
           while (cursorTodo.moveToNext()) {
               // Get todo data
               String mTaskId = cursorTodo.getString(cursorTodo.getColumnIndex(COLUMN_NAME_TASK_TASKID));
               String mTitle = cursorTodo.getString(cursorTodo.getColumnIndex(COLUMN_NAME_TASK_TITLE));
               long mDueTime = cursorTodo.getLong(cursorTodo.getColumnIndex(COLUMN_NAME_TASK_DUE));

               // The due millis are split into local date fields, and that local date is then used
               // as a UTC all-day date: a task due at 23:30 local time stays on that local day.
               Calendar mCDueTime = Calendar.getInstance();
               mCDueTime.setTimeInMillis(mDueTime);

               // Set custom event info.
               Event event = new Event();
               event.id = CUSTOM_EVENT_ID_TODO;
               event.allDay = true;
               event.color = context.getResources().getColor(R.color.other_event_color);

               // Set todo title.
               if (mTitle == null || mTitle.length() == 0) {
                   // An empty or null title falls back to no_title_label, so the part after the id
                   // is never blank.
                   mTitle = context.getResources().getString(R.string.no_title_label);
               }
               // clickOtherEvent passes the text before the first '.' back as the task id.
               event.title = mTaskId + "." + mTitle;

               // Set start time.
               Time t = new Time();
               // The task's local calendar date becomes a UTC-midnight start.
               t.timezone = "UTC";
               t.year = mCDueTime.get(Calendar.YEAR);
               t.month = mCDueTime.get(Calendar.MONTH);
               t.monthDay = mCDueTime.get(Calendar.DATE);
               t.hour = 0;
               t.minute = 0;
               t.second = 0;
               event.startMillis = t.normalize(true);

               // Set end time.
               mCDueTime.add(Calendar.DATE, 1);
               // The end is the next calendar date, with month and year rollover handled by
               // Calendar.
               t.year = mCDueTime.get(Calendar.YEAR);
               t.month = mCDueTime.get(Calendar.MONTH);
               t.monthDay = mCDueTime.get(Calendar.DATE);
               event.endMillis = t.normalize(true);
               event.startTime = 0;
               event.endTime = 24*60;

               // Set start and end julian day.
               Time mcTime = new Time();
               mcTime.timezone = "UTC";
               mcTime.set(event.startMillis);
               event.startDay = mcTime.getJulianDay(event.startMillis, mcTime.gmtoff);
               mcTime.set(event.endMillis);
               event.endDay = mcTime.getJulianDay(event.endMillis, mcTime.gmtoff);
               
               // The end lands on midnight, so endDay is pulled back to match startDay.
               int endTime = mcTime.hour * 60 + mcTime.minute;
               if (endTime == 0 && event.endDay > event.startDay) {
                  event.endDay--;
               }
               
               // Skip events out of range
               if (event.startDay > endDay || event.endDay < startDay) {
                  // Tasks due on startDay-1 come back because of the query's lower bound and are
                  // dropped here.
                  continue;
               }
               
               events.add(event);
           }
           cursorTodo.close();
        }
        return mOK;
    }

    // add holiday event
    public boolean addHolidayEvent(Context context, ArrayList<Event> events, int startDay, int endDay) {
        // Appends holiday events from HolidayData and returns true on every path. Unlike
        // addContactsEvent, mAddDays is endDay-startDay, so the loop covers startDay-1 through
        // endDay: startDay equal to endDay gives 2 days.
        int mAddDays = endDay - startDay;
        Time mChkLocal = new Time();
        mChkLocal.setJulianDay(startDay);
        
        // Ranges whose first day falls before 1970 or after 2036 get no holiday lookups.
        if (mChkLocal.year < 1970 || mChkLocal.year > 2036) {
            return true;
        }
        
        // Get from - to dates (solar)
        Calendar c = Calendar.getInstance();
        c.clear();

        // c starts on the day before startDay and is advanced once per outer pass.
        c.setTimeInMillis(mChkLocal.normalize(true) - DateUtils.DAY_IN_MILLIS);
        
        int[] mDate = new int[3];         // [0]:year, [1]:month, [2]:day
        String solarHoliday;
        String lunarHoliday;
        for (int mCntDay=0; mCntDay<(mAddDays+2); mCntDay++) {
            mDate[0] = c.get(Calendar.YEAR);
            mDate[1] = c.get(Calendar.MONTH) + 1;
            mDate[2] = c.get(Calendar.DATE);
            // Each lookup takes a {year, month, day} array with a 1-based month and returns a
            // title; an empty string means no holiday of that kind on that day.
            solarHoliday = HolidayData.getHolidaySolar_ko(context, mDate);
            lunarHoliday = HolidayData.getHolidayLunar_ko(context, mDate);
            
            // j == 0: solar holiday, j == 1: lunar holiday
            for (int j=0; j<2; j++) {
                 // Passes j 0 and j 1 are independent, so one day can get both a solar and a lunar
                 // holiday event.
                 if ((j==0 && solarHoliday.length()>0) || (j==1 && lunarHoliday.length()>0)) {
                     Event event = new Event();
                     event.id = CUSTOM_EVENT_ID_HOLIDAY;
                     event.allDay = true;
                     // Holidays use the holiday_event_color resource instead of the color used for
                     // contact and task events.
                     event.color = context.getResources().getColor(R.color.holiday_event_color);

                     if (j==0 && solarHoliday.length()>0) {
                         event.title = solarHoliday;
                     }
                     if (j==1 && lunarHoliday.length()>0) {
                         event.title = lunarHoliday;
                     }
                     
                     // The clone lets cevent step forward to compute the end without moving c,
                     // which drives the day loop.
                     Calendar cevent = (Calendar)c.clone();
                     Time t = new Time();
                     t.timezone = "UTC";
                     t.year = cevent.get(Calendar.YEAR);
                     t.month = cevent.get(Calendar.MONTH);
                     t.monthDay = cevent.get(Calendar.DATE);
                     t.hour = 0;
                     t.minute = 0;
                     t.second = 0;
                     event.startMillis = t.normalize(true);
                     
                     cevent.add(Calendar.DATE, 1);
                     t.year = cevent.get(Calendar.YEAR);
                     t.month = cevent.get(Calendar.MONTH);
                     t.monthDay = cevent.get(Calendar.DATE);
                     event.endMillis = t.normalize(true);
                     event.startTime = 0;
                     event.endTime = 24*60;
                     
                     Time mcTime = new Time();
                     mcTime.timezone = "UTC";
                     mcTime.set(event.startMillis);
                     event.startDay = mcTime.getJulianDay(event.startMillis, mcTime.gmtoff);
                     mcTime.set(event.endMillis);
                     event.endDay = mcTime.getJulianDay(event.endMillis, mcTime.gmtoff);
                     
                     int endTime = mcTime.hour * 60 + mcTime.minute;
                     if (endTime == 0 && event.endDay > event.startDay) {
                         event.endDay--;
                     }
                     
                     // The event for the padding day startDay-1 is built and then dropped here.
                     if (event.startDay > endDay || event.endDay < startDay) {
                         continue;
                     }
                     
                     events.add(event);
                 }
            }
             // c advances at the bottom of the outer loop, after both kinds for the day have been
             // handled.
             c.add(Calendar.DATE, 1);
        }
        return true;
    }
    
    // Add holiday event for only month view
    public boolean addHolidayEventForMonth(Context context, ArrayList<Event> events, int startDay,
                                           int endDay, Time firstDay) {
        // Titles are taken from these arrays by fixed index: the solar switch reads indices 0 to 7
        // and the lunar switch reads 0 to 4, so the arrays need at least 8 and 5 entries.
        String[] mSolarHolidayList = context.getResources().getStringArray(R.array.holiday_solar_ko);
        String[] mLunarHolidayList = context.getResources().getStringArray(R.array.holiday_lunar_ko);
        ArrayList<HolidayField> mHolidayArray = new ArrayList<HolidayField>();

        // Candidates are built only for firstDay's month; Time months are 0-based, hence the plus
        // one. Returns true on every path.
        int mYear = firstDay.year;
        int mMonth = firstDay.month + 1;
        int mDay = 1;

        SkyLunarDate lunarDate = new SkyLunarDate();
        lunarDate.solarYear = (short)mYear;
        lunarDate.solarMonth = (byte)mMonth;
        lunarDate.solarDay = (byte)mDay;
        // The lunar month of the 1st decides which lunar holidays can fall in this solar month.
        SkyLunarDateConvert.convertDate(lunarDate, true);

        // Solar holiday
        switch (lunarDate.solarMonth) {
            // Switches on the solar month set just above. Each case adds fixed days of this month,
            // filling only the solar fields, because the event loop reads only those.
            case 1: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.solarYear = (short)mYear;
                mDate.solarMonth = (byte)mMonth;
                mDate.solarDay = 1;
                mHolidayArray.add(new HolidayField(mDate, mSolarHolidayList[0]));
                break;
            }
            case 3: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.solarYear = (short)mYear;
                mDate.solarMonth = (byte)mMonth;
                mDate.solarDay = 1;
                mHolidayArray.add(new HolidayField(mDate, mSolarHolidayList[1]));
                break;
            }
            case 5: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.solarYear = (short)mYear;
                mDate.solarMonth = (byte)mMonth;
                mDate.solarDay = 5;
                mHolidayArray.add(new HolidayField(mDate, mSolarHolidayList[2]));
                break;
            }
            case 6: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.solarYear = (short)mYear;
                mDate.solarMonth = (byte)mMonth;
                mDate.solarDay = 6;
                mHolidayArray.add(new HolidayField(mDate, mSolarHolidayList[3]));
                break;
            }
            case 8: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.solarYear = (short)mYear;
                mDate.solarMonth = (byte)mMonth;
                mDate.solarDay = 15;
                mHolidayArray.add(new HolidayField(mDate, mSolarHolidayList[4]));
               break;
            }
            case 10: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.solarYear = (short)mYear;
                mDate.solarMonth = (byte)mMonth;
                mDate.solarDay = 3;
                mHolidayArray.add(new HolidayField(mDate, mSolarHolidayList[5]));
                // The second October entry is added only for years before 1991 or after 2012.
                if (lunarDate.solarYear<1991 || lunarDate.solarYear>2012) {
                    SkyLunarDate mDate1 = new SkyLunarDate();
                    mDate1.solarYear = (short)mYear;
                    mDate1.solarMonth = (byte)mMonth;
                    mDate1.solarDay = 9;
                    mHolidayArray.add(new HolidayField(mDate1, mSolarHolidayList[6]));
                }
                break;
            }
            case 12: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.solarYear = (short)mYear;
                mDate.solarMonth = (byte)mMonth;
                mDate.solarDay = 25;
                mHolidayArray.add(new HolidayField(mDate, mSolarHolidayList[7]));
                break;
            }
        }   // End of solar holiday
        
        // Lunar holiday
        switch (lunarDate.lunarMonth) {
            // A solar month overlaps two lunar months, so a holiday in lunar month N is looked for
            // when the 1st falls in month N or N-1: lunar 4/8 is added when the 1st is in lunar
            // month 3 or 4. Each date is converted from lunar to solar (false) before it is
            // stored. Case 1 adds lunar 1/1 and 1/2 of the 1st's own lunar year.
            case 1: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.isLeapMonth = false;
                mDate.lunarYear = lunarDate.lunarYear;
                mDate.lunarMonth = 1;
                mDate.lunarDay = 1;
                SkyLunarDateConvert.convertDate(mDate, false);
                mHolidayArray.add(new HolidayField(mDate, mLunarHolidayList[0]));
                SkyLunarDate mDate1 = new SkyLunarDate();
                mDate1.isLeapMonth = false;
                mDate1.lunarYear = lunarDate.lunarYear;
                mDate1.lunarMonth = 1;
                mDate1.lunarDay = 2;
                SkyLunarDateConvert.convertDate(mDate1, false);
                mHolidayArray.add(new HolidayField(mDate1, mLunarHolidayList[1]));
                break;
            }
            case 3:
            case 4: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.isLeapMonth = false;
                mDate.lunarYear = lunarDate.lunarYear;
                mDate.lunarMonth = 4;
                mDate.lunarDay = 8;
                SkyLunarDateConvert.convertDate(mDate, false);
                mHolidayArray.add(new HolidayField(mDate, mLunarHolidayList[2]));
                break;
            }
            // Adds lunar 8/14, 8/15 and 8/16. The 14th and the 16th share title index 4, and the
            // 15th uses index 3.
            case 7:
            case 8: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.isLeapMonth = false;
                mDate.lunarYear = lunarDate.lunarYear;
                mDate.lunarMonth = 8;
                mDate.lunarDay = 14;
                SkyLunarDateConvert.convertDate(mDate, false);
                mHolidayArray.add(new HolidayField(mDate, mLunarHolidayList[4]));
                SkyLunarDate mDate1 = new SkyLunarDate();
                mDate1.isLeapMonth = false;
                mDate1.lunarYear = lunarDate.lunarYear;
                mDate1.lunarMonth = 8;
                mDate1.lunarDay = 15;
                SkyLunarDateConvert.convertDate(mDate1, false);
                mHolidayArray.add(new HolidayField(mDate1, mLunarHolidayList[3]));
                SkyLunarDate mDate2 = new SkyLunarDate();
                mDate2.isLeapMonth = false;
                mDate2.lunarYear = lunarDate.lunarYear;
                mDate2.lunarMonth = 8;
                mDate2.lunarDay = 16;
                SkyLunarDateConvert.convertDate(mDate2, false);
                mHolidayArray.add(new HolidayField(mDate2, mLunarHolidayList[4]));
                break;
            }
            // Adds the last day of lunar month 12 of the 1st's lunar year, then 1/1 and 1/2 of the
            // next lunar year. The last day and 1/2 share title index 1.
            case 11:
            case 12: {
                SkyLunarDate mDate = new SkyLunarDate();
                mDate.isLeapMonth = false;
                mDate.lunarYear = lunarDate.lunarYear;
                mDate.lunarMonth = 12;
                // getLunarMax returning 1 is mapped to a 29-day month and 2 to a 30-day month; any
                // other value leaves the day at 0.
                int mMax = SkyLunarTable.getLunarMax(mDate.lunarYear, mDate.lunarMonth);
                int mLunarMax = 0;
                if (mMax == 1) {
                    mLunarMax = 29;
                } else  if (mMax == 2) {
                    mLunarMax = 30;
                }
                mDate.lunarDay = (byte)mLunarMax;
                SkyLunarDateConvert.convertDate(mDate, false);
                mHolidayArray.add(new HolidayField(mDate, mLunarHolidayList[1]));

                SkyLunarDate mDate1 = new SkyLunarDate();
                mDate1.isLeapMonth = false;
                // Lunar month 1 following month 12 belongs to the next lunar year, hence the plus
                // one.
                mDate1.lunarYear = (short)(lunarDate.lunarYear + 1);
                mDate1.lunarMonth = 1;
                mDate1.lunarDay = 1;
                SkyLunarDateConvert.convertDate(mDate1, false);
                mHolidayArray.add(new HolidayField(mDate1, mLunarHolidayList[0]));
                SkyLunarDate mDate2 = new SkyLunarDate();
                mDate2.isLeapMonth = false;
                mDate2.lunarYear = (short)(lunarDate.lunarYear + 1);
                mDate2.lunarMonth = 1;
                mDate2.lunarDay = 2;
                SkyLunarDateConvert.convertDate(mDate2, false);
                mHolidayArray.add(new HolidayField(mDate2, mLunarHolidayList[1]));
                break;
            }
        }
        
        // Each candidate becomes an event. Because the lunar dates were converted, some can fall
        // in the solar month before or after firstDay's month.
        for (int mCntEvent=0; mCntEvent<mHolidayArray.size(); mCntEvent++) {
            Event event = new Event();
            event.id = CUSTOM_EVENT_ID_HOLIDAY;
            event.allDay = true;
            event.color = context.getResources().getColor(R.color.holiday_event_color);
            event.title = mHolidayArray.get(mCntEvent).mTitle;
            
            Calendar c = Calendar.getInstance();
            c.clear();
            // c.set uses the default zone, but only its fields are read back, so the UTC date
            // equals the stored solar date.
            c.set(mHolidayArray.get(mCntEvent).mDate.solarYear,
                  mHolidayArray.get(mCntEvent).mDate.solarMonth - 1,
                  mHolidayArray.get(mCntEvent).mDate.solarDay);
            
            Time t = new Time();
            t.timezone = "UTC";
            t.year = c.get(Calendar.YEAR);
            t.month = c.get(Calendar.MONTH);
            t.monthDay = c.get(Calendar.DATE);
            t.hour = 0;
            t.minute = 0;
            t.second = 0;
            event.startMillis = t.normalize(true);
            
            c.add(Calendar.DATE, 1);
            t.year = c.get(Calendar.YEAR);
            t.month = c.get(Calendar.MONTH);
            t.monthDay = c.get(Calendar.DATE);
            event.endMillis = t.normalize(true);
            event.startTime = 0;
            event.endTime = 24*60;
            
            Time mcTime = new Time();
            mcTime.timezone = "UTC";
            mcTime.set(event.startMillis);
            event.startDay = mcTime.getJulianDay(event.startMillis, mcTime.gmtoff);
            mcTime.set(event.endMillis);
            event.endDay = mcTime.getJulianDay(event.endMillis, mcTime.gmtoff);
            
            // The end is midnight, so endDay is decremented to equal startDay.
            int endTime = mcTime.hour * 60 + mcTime.minute;
            if (endTime == 0 && event.endDay > event.startDay) {
                event.endDay--;
            }
            
            // Candidates outside startDay..endDay are dropped; a converted lunar date in a
            // neighbouring solar month is kept if it lies in the range.
            if (event.startDay > endDay || event.endDay < startDay) {
                continue;
            }
            
            events.add(event);
        }
        return true;
    }
    
    /**
     * Handles a tap on a generated event. Returns true when event.id is one of the
     * CUSTOM_EVENT_ID_* values and false for any other id, so the caller can handle regular events
     * itself.
     */
    public boolean clickOtherEvent(Context context, Event event) {
        boolean mOK = false;
        // Holiday taps count as handled but open nothing.
        if (event.id == CUSTOM_EVENT_ID_HOLIDAY) {
            mOK = true;
        } else if (event.id == CUSTOM_EVENT_ID_CONTACT ||
                   event.id == CUSTOM_EVENT_ID_CONTACT_2) {
            // The contact id is the digits before the first '.'. A title with no dot makes
            // substring throw, and a non-numeric prefix makes parseLong throw.
            String full_title = event.title.toString();
            int index = full_title.indexOf(".");
            long mContactID = Long.parseLong(full_title.substring(0, index));
            Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, mContactID);
            // getLookupUri turns the id URI into a lookup URI; when it is null, nothing opens but
            // the tap still counts as handled.
            uri = Contacts.getLookupUri(context.getContentResolver(), uri);
            if (uri != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.putExtra("requestEditResult", true);
                context.startActivity(intent);
            }
            mOK = true;
        } else if (event.id == CUSTOM_EVENT_ID_CONTACT_FACEBOOK) {
            // Sends the stored user_id and a fixed type value with this custom action;
            // startActivity throws ActivityNotFoundException if nothing handles the action.
            Intent viewIntent = new Intent("com.almero.sns.action.FACEBOOK.FEEDS");
            viewIntent.putExtra("user_id", event.user_id);
            viewIntent.putExtra("type", 2);
            context.startActivity(viewIntent);
            mOK=true;
        } else if (event.id == CUSTOM_EVENT_ID_TODO) {
            // The task id taken from the title prefix, as set in addTodoEvent, is passed as a
            // string to an activity named by explicit package and class.
            String full_title = event.title.toString();
            int index = full_title.indexOf(".");
            String mTaskID = full_title.substring(0, index);
            
            Intent detailviewintent = new Intent(Intent.ACTION_VIEW);
            detailviewintent.setClassName("com.almero.app.skytodo", "com.almero.app.skytodo.detailview.DetailViewActivity");
            detailviewintent.putExtra("detailview_taskid", mTaskID);
            context.startActivity(detailviewintent);
            mOK = true;
        }
        // Stays false only when the id matched none of the branches above.
        return mOK;
    }
    
    /**
     * Pairs a SkyLunarDate, of which only the solar fields are read, with a holiday title;
     * addHolidayEventForMonth collects these pairs before turning them into events.
     */
    private class HolidayField {
        private SkyLunarDate mDate;
        private String mTitle;
        
        public HolidayField(SkyLunarDate sDate, String sTitle) {
            mDate = sDate;
            mTitle = sTitle;
        }
    }
}
