package com.almero.app.calendar_extend.event;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.almero.app.calendar_extend.CalendarEventModel;

/**
 * Writes a new event to the Calendar provider.
 */
public class EditEventHelper {
    private final Context mContext;

    public EditEventHelper(Context context, CalendarEventModel model) {
        mContext = context;
    }

    /**
     * Inserts model as a new event (originalModel null), before returning; a recurring event gets
     * RRULE and DURATION in place of DTEND. Returns whether a row was inserted.
     */
    public boolean saveEvent(CalendarEventModel model, CalendarEventModel originalModel,
            int modifyWhich) {
        if (model == null || originalModel != null) {
            return false;
        }
        ContentValues values = new ContentValues();
        values.put(Events.CALENDAR_ID, model.mCalendarId);
        values.put(Events.TITLE, model.mTitle);
        values.put(Events.EVENT_LOCATION, model.mLocation);
        values.put(Events.DESCRIPTION, model.mDescription);
        values.put(Events.DTSTART, model.mStart);
        values.put(Events.ALL_DAY, model.mAllDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, model.mAllDay ? "UTC" : model.mTimezone);
        values.put(Events.ORGANIZER, model.mOrganizer);
        if (TextUtils.isEmpty(model.mRrule)) {
            values.put(Events.DTEND, model.mEnd);
        } else {
            long length = Math.max(model.mEnd - model.mStart, 0);
            values.put(Events.RRULE, model.mRrule);
            values.put(Events.DURATION, model.mAllDay
                    ? "P" + Math.max(length / DateUtils.DAY_IN_MILLIS, 1) + "D"
                    : "P" + length / DateUtils.SECOND_IN_MILLIS + "S");
        }
        return mContext.getContentResolver().insert(Events.CONTENT_URI, values) != null;
    }
}
