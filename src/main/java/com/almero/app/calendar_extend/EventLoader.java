package com.almero.app.calendar_extend;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;

import com.almero.app.calendar_extend.otherevent.OtherEvent;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads the events of a range of days on its own thread: the provider's instances, then the
 * holidays, contacts' dates and to-dos of OtherEvent. Only the newest request is carried out; an
 * older one, or one dropped by stopBackgroundThread, posts its cancel callback.
 */
public class EventLoader {

    private static final String[] PROJECTION = new String[] {
        Instances.EVENT_ID,          // 0
        Instances.TITLE,             // 1
        Instances.BEGIN,             // 2
        Instances.END,               // 3
        Instances.ALL_DAY,           // 4
        Instances.DISPLAY_COLOR,     // 5
        Instances.GUESTS_CAN_MODIFY, // 6
        Instances.ORGANIZER,         // 7
    };

    private static class LoadRequest {
        int numDays;
        ArrayList<Event> events;
        int startDay;
        boolean fromMonthList;
        Runnable success;
        Runnable cancel;
    }

    private static final LoadRequest SHUTDOWN = new LoadRequest();

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<LoadRequest> mQueue = new LinkedBlockingQueue<LoadRequest>();

    public EventLoader(Context context) {
        mContext = context;
    }

    public void startBackgroundThread() {
        new Thread("EventLoader") {
            @Override
            public void run() {
                while (true) {
                    LoadRequest request;
                    try {
                        request = mQueue.take();
                        // A newer request replaces the ones before it.
                        while (request != SHUTDOWN && !mQueue.isEmpty()) {
                            post(request.cancel);
                            request = mQueue.take();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (request == SHUTDOWN) {
                        return;
                    }
                    load(request);
                    post(request.success);
                }
            }
        }.start();
    }

    public void stopBackgroundThread() {
        LoadRequest request;
        while ((request = mQueue.poll()) != null) {
            if (request != SHUTDOWN) {
                post(request.cancel);
            }
        }
        mQueue.add(SHUTDOWN);
    }

    public void loadEventsInBackground(int numDays, ArrayList<Event> events, int startDay,
            boolean fromMonthList, Runnable success, Runnable cancel) {
        LoadRequest request = new LoadRequest();
        request.numDays = numDays;
        request.events = events;
        request.startDay = startDay;
        request.fromMonthList = fromMonthList;
        request.success = success;
        request.cancel = cancel;
        mQueue.add(request);
    }

    private void post(Runnable runnable) {
        if (runnable != null) {
            mHandler.post(runnable);
        }
    }

    private void load(LoadRequest request) {
        int endDay = request.startDay + request.numDays - 1;
        Time time = new Time();
        time.setJulianDay(request.startDay);
        long begin = time.toMillis(true);
        time.setJulianDay(endDay + 1);
        long end = time.toMillis(true);

        ArrayList<Event> events = request.events;
        Cursor cursor = Instances.query(mContext.getContentResolver(), PROJECTION, begin, end);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Event e = new Event();
                    e.id = cursor.getLong(0);
                    e.title = cursor.getString(1);
                    e.startMillis = cursor.getLong(2);
                    e.endMillis = cursor.getLong(3);
                    e.allDay = cursor.getInt(4) != 0;
                    e.color = cursor.getInt(5);
                    e.guestsCanModify = cursor.getInt(6) != 0;
                    e.organizer = cursor.getString(7);
                    Time t = new Time(e.allDay ? Time.TIMEZONE_UTC : Time.getCurrentTimezone());
                    t.set(e.startMillis);
                    e.startDay = Time.getJulianDay(e.startMillis, t.gmtoff);
                    e.startTime = t.hour * 60 + t.minute;
                    t.set(e.endMillis);
                    e.endDay = Time.getJulianDay(e.endMillis, t.gmtoff);
                    e.endTime = t.hour * 60 + t.minute;
                    events.add(e);
                }
            } finally {
                cursor.close();
            }
        }
        OtherEvent other = OtherEvent.getInstance();
        other.addHolidayEvent(mContext, events, request.startDay, endDay);
        other.addContactsEvent(mContext, events, request.startDay, endDay, request.fromMonthList);
        other.addTodoEvent(mContext, events, request.startDay, endDay);
    }
}
