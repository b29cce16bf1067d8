package com.almero.app.calendar_extend;

import android.content.Context;
import android.content.Intent;

/**
 * The fields of one event to be saved by EditEventHelper.
 */
public class CalendarEventModel {
    public String mOwnerAccount;
    public long mCalendarId = -1;
    public String mTitle;
    public String mLocation;
    public boolean mAllDay;
    public long mStart = -1;
    public long mEnd = -1;
    public String mRrule;
    public String mTimezone;
    public String mDescription;
    public String mOrganizer;

    public CalendarEventModel(Context context, Intent intent) {
    }
}
