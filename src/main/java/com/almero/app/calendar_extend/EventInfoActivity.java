package com.almero.app.calendar_extend;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.widget.TextView;

import java.util.Formatter;
import java.util.Locale;

/**
 * Shows the event of the intent's data URI: title, when, where and description.
 */
public class EventInfoActivity extends Activity {

    private static final String[] PROJECTION = new String[] {
        Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION,
        Events.DESCRIPTION,
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.event_info);
        if (getIntent().getData() == null) {
            return;
        }
        Cursor cursor = getContentResolver().query(getIntent().getData(), PROJECTION, null, null,
                null);
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            long begin = getIntent().getLongExtra("beginTime", cursor.getLong(1));
            long end = getIntent().getLongExtra("endTime", cursor.getLong(2));
            boolean allDay = cursor.getInt(3) != 0;
            int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                    | DateUtils.FORMAT_SHOW_YEAR;
            String zone = Utils.getTimeZone(this, null);
            if (allDay) {
                zone = "UTC";
            } else {
                flags |= DateUtils.FORMAT_SHOW_TIME;
            }
            String when = DateUtils.formatDateRange(this,
                    new Formatter(new StringBuilder(50), Locale.getDefault()), begin,
                    Math.max(begin, end), flags, zone).toString();
            ((TextView) findViewById(R.id.title)).setText(cursor.getString(0));
            ((TextView) findViewById(R.id.when_datetime)).setText(when);
            ((TextView) findViewById(R.id.where)).setText(cursor.getString(4));
            ((TextView) findViewById(R.id.description)).setText(cursor.getString(5));
        } finally {
            cursor.close();
        }
    }
}
