package com.almero.app.calendar_extend;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * One per activity: holds the selected time, hands events to the registered handlers and carries
 * out the event actions (view, create, edit, delete).
 */
public class CalendarController {

    /** Event type bits. */
    public interface EventType {
        final long CREATE_EVENT = 1L;
        final long VIEW_EVENT = 1L << 1;
        final long EDIT_EVENT = 1L << 3;
        final long DELETE_EVENT = 1L << 4;
        final long GO_TO = 1L << 7;
        final long EVENTS_CHANGED = 1L << 10;
    }

    public static class EventInfo {
        public long eventType;
        public long id;
        public long startMillis;
        public long endMillis;
        public Time selectedTime;
        public int x;
        public int y;
    }

    public interface EventHandler {
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);

        void eventsChanged();
    }

    private static final WeakHashMap<Context, CalendarController> sInstances =
            new WeakHashMap<Context, CalendarController>();

    private final Context mContext;
    private final ArrayList<EventHandler> mHandlers = new ArrayList<EventHandler>();
    private final Time mTime = new Time();

    public static CalendarController getInstance(Context context) {
        synchronized (sInstances) {
            CalendarController controller = sInstances.get(context);
            if (controller == null) {
                controller = new CalendarController(context);
                sInstances.put(context, controller);
            }
            return controller;
        }
    }

    private CalendarController(Context context) {
        mContext = context;
        mTime.setToNow();
    }

    public void registerEventHandler(EventHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public long getTime() {
        return mTime.toMillis(false);
    }

    public void setTime(long millis) {
        mTime.set(millis);
    }

    /** selectedMillis -1 keeps the current time. */
    public void sendEventRelatedEvent(Object sender, long eventType, long eventId,
            long startMillis, long endMillis, int x, int y, long selectedMillis) {
        EventInfo info = new EventInfo();
        info.eventType = eventType;
        info.id = eventId;
        info.startMillis = startMillis;
        info.endMillis = endMillis;
        info.x = x;
        info.y = y;
        info.selectedTime = new Time();
        info.selectedTime.set(selectedMillis == -1 ? getTime() : selectedMillis);
        sendEvent(sender, info);
    }

    public void sendEvent(Object sender, EventInfo info) {
        if (info.eventType == EventType.GO_TO) {
            setTime(info.selectedTime.toMillis(false));
        } else if (info.eventType == EventType.VIEW_EVENT) {
            Intent intent = new Intent(Intent.ACTION_VIEW, eventUri(info.id));
            intent.setClass(mContext, EventInfoActivity.class);
            intent.putExtra("beginTime", info.startMillis);
            intent.putExtra("endTime", info.endMillis);
            mContext.startActivity(intent);
            return;
        } else if (info.eventType == EventType.CREATE_EVENT) {
            // The app has no editor of its own: the platform's editor takes the new event.
            Intent intent = new Intent(Intent.ACTION_INSERT, Events.CONTENT_URI);
            intent.putExtra("beginTime", info.startMillis);
            if (info.endMillis > info.startMillis) {
                intent.putExtra("endTime", info.endMillis);
            }
            mContext.startActivity(intent);
            return;
        } else if (info.eventType == EventType.EDIT_EVENT) {
            Intent intent = new Intent(Intent.ACTION_EDIT, eventUri(info.id));
            intent.putExtra("beginTime", info.startMillis);
            intent.putExtra("endTime", info.endMillis);
            mContext.startActivity(intent);
            return;
        } else if (info.eventType == EventType.DELETE_EVENT) {
            mContext.getContentResolver().delete(eventUri(info.id), null, null);
            sendEventRelatedEvent(sender, EventType.EVENTS_CHANGED, -1, 0, 0, 0, 0, -1);
            return;
        }
        for (EventHandler handler : new ArrayList<EventHandler>(mHandlers)) {
            if ((handler.getSupportedEventTypes() & info.eventType) != 0) {
                handler.handleEvent(info);
            }
            if (info.eventType == EventType.EVENTS_CHANGED) {
                handler.eventsChanged();
            }
        }
    }

    private static Uri eventUri(long id) {
        return ContentUris.withAppendedId(Events.CONTENT_URI, id);
    }
}
