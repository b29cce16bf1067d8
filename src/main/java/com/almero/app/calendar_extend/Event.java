package com.almero.app.calendar_extend;

/**
 * One item of the day's list: an instance of a calendar event, or an item that OtherEvent builds
 * (a negative id marks those).
 */
public class Event {
    public long id;
    public CharSequence title;
    public long startMillis;
    public long endMillis;
    public boolean allDay;
    public int color;
    /** Julian days of the start and the end. */
    public int startDay;
    public int endDay;
    /** Minutes since midnight of the start and the end. */
    public int startTime;
    public int endTime;
    public boolean guestsCanModify;
    public String organizer;
    /** The SNS user id of a Facebook birthday. */
    public String user_id;
}
