/*
 * Supplies one row view per event of a day to a list, taking the event list and a placeholder flag
 * from its owner through setEvents and setShowAddNewEvent. While the flag is set, every row is the
 * no-item layout, whose text height the hosting activity sets in portrait. Otherwise a row shows a
 * time column and a title. All-day rows put a category label in the time column and trim the title
 * for the ids that OtherEvent marks. Timed rows are formatted as 24-hour text and, when the device
 * uses 12-hour time, rewritten with a separate AM or PM label.
 */
package com.almero.app.calendar_extend.eventlist;

import android.content.Context;
import android.content.res.Configuration;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almero.app.calendar_extend.AllInOneActivity;
import com.almero.app.calendar_extend.Event;
import com.almero.app.calendar_extend.R;
import com.almero.app.calendar_extend.Utils;
import com.almero.app.calendar_extend.otherevent.OtherEvent;

import java.util.ArrayList;

public class EventListAdapter extends BaseAdapter {

    /**
     * When true, getView draws the placeholder row for every position and never reads the event
     * itself.
     */
    private boolean     mShowAddNewEvent    = false;
    private Context     mContext;
    private LayoutInflater mInflater;
    private ArrayList<Event> mEvents;

    /**
     * Views of the row being bound; they are reassigned on every getView call, so they only ever
     * describe the current row.
     */
    private TextView    mTime;
    private TextView    mAm;
    private TextView    mPm;
    private TextView    mTitle;
    private ImageView  mFBIcon;

    /**
     * The context is kept for resources and, in placeholder mode in portrait, is cast to
     * AllInOneActivity, so it must be that activity there.
     */
    EventListAdapter(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A list that was never set counts as empty, so the list shows no rows instead of failing.
     */
    public int getCount() {
        return mEvents != null ? mEvents.size() : 0;
    }

    /**
     * Both an unset list and an out-of-range position yield null, and the callers in the fragment
     * and list view check for null before using the event.
     */
    public Object getItem(int position) {
        Object o = null;
        if (mEvents != null) {
            try {
                o = mEvents.get(position);
            } catch (IndexOutOfBoundsException e) {
                // Ignore, leaving o=null is sufficient.
            }
        }
        return o;
    }

    /**
     * The position doubles as the id, so ids are 0, 1, 2 and so on, not event ids.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if( mShowAddNewEvent ) {
            // Inflated fresh on each call instead of reusing convertView, so the row is always the
            // placeholder layout.
            convertView = mInflater.inflate(R.layout.event_list_no_item, null);
            if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                LinearLayout.LayoutParams mParams = null;
                TextView mNoItem = convertView.findViewById( R.id.no_item );
                if( mNoItem != null ) {
                    mParams = (LinearLayout.LayoutParams)mNoItem.getLayoutParams();
                    // The height comes from the activity; the cast fails if the adapter was built
                    // with any other context.
                    mParams.height = ((AllInOneActivity)mContext).getEventListHeightForNoItem();
                    mNoItem.setLayoutParams(mParams);
                }
            }
            return convertView;
        } 
        else {
            // A recycled row is reused as is, so every view below must be reset for the new event.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.event_list_item, null);
            }

            mTime   = convertView.findViewById( R.id.when );
            mAm     = convertView.findViewById( R.id.am );
            mPm     = convertView.findViewById( R.id.pm );
            mTitle  = convertView.findViewById( R.id.title );
            mFBIcon = convertView.findViewById( R.id.event_contact_icon_facebook);

            // If any of these views is missing, the reused row is not an event row layout and it
            // is returned unchanged.
            if( mTime == null || mAm == null || mPm == null || mTitle == null || mFBIcon == null ) {
                return convertView;
            }

            Event event = mEvents.get(position);
            if( event == null ) {
                return convertView;		
            }

            // Reset first because a recycled row may still show the AM/PM labels or icon of an
            // earlier event.
            mAm.setVisibility( View.GONE );
            mPm.setVisibility( View.GONE );
            mFBIcon.setVisibility( View.GONE );


            if( event.allDay ) {
                // Negative ids mark the holidays, contact dates and to-dos that OtherEvent adds.
                if( event.id == OtherEvent.CUSTOM_EVENT_ID_HOLIDAY ) {
                    mTime.setText( mContext.getResources().getString(R.string.holiday_event) );
                }
                else if( event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT ) {
                    mTime.setText( mContext.getResources().getString(R.string.contact_event_birthday) );
                }
                else if( event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_2 ) {
                    mTime.setText( mContext.getResources().getString(R.string.contact_event_anniversary) );
                }
                else if( event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_FACEBOOK ) {
                    mTime.setText( mContext.getResources().getString(R.string.contact_event_birthday) );
                }
                else if( event.id == OtherEvent.CUSTOM_EVENT_ID_TODO ) {
                    mTime.setText( mContext.getResources().getString(R.string.todo) );
                }
                else
                    mTime.setText( mContext.getResources().getString(R.string.edit_event_all_day_label) );

                // For these ids only the text after the first '.' is shown, so "abc.Text" becomes
                // "Text"; with no '.' the index is -1 and substring(0) shows the whole title.
                if( event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT || event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_2 ) {
                    String full_title = event.title.toString();
                    int index = full_title.indexOf(".");
                    mTitle.setText( full_title.substring(index+1) );
                }
                else if(event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_FACEBOOK) {
                    String full_title = event.title.toString();
                    int index = full_title.indexOf(".");
                    mTitle.setText( full_title.substring(index+1) );
                }
                else if(event.id == OtherEvent.CUSTOM_EVENT_ID_TODO) {
                    String full_title = event.title.toString();
                    int index = full_title.indexOf(".");
                    mTitle.setText( full_title.substring(index+1) );
                }
                else {
                    mTitle.setText(event.title);
                }
                // Only the Facebook contact id shows the icon; on every other row it stays hidden
                // from the reset above.
                if(event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_FACEBOOK) {
                    mFBIcon.setVisibility( View.VISIBLE );
                }

            }
            else {

                // Always formatted as 24-hour text so the hour before ':' can be parsed below;
                // start is passed as both ends so a single time appears.
                int mFlag = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_24HOUR;
                String mDate = Utils.formatDateRange(mContext, event.startMillis, event.startMillis, mFlag);
                if ( !DateFormat.is24HourFormat(mContext) ) {
                    // Convert the 24-hour text to 12-hour and show the AM/PM label separately
                    StringBuilder mSB = new StringBuilder();
                    mSB.append(mDate);

                    int mIndex = mSB.indexOf(":");
                    // If no ':' is found the time is shown as formatted, with no label.
                    if ( mIndex == -1 ) {
                        mTime.setText( mDate );
                        mTitle.setText( event.title );
                        return convertView;
                    }

                    String mHourStr = mSB.substring(0, mIndex);
                    int mHour = Integer.parseInt(mHourStr);

                    // Worked cases: "14:30" gives hour 14, the PM label and "2:30"; "00:15" gives
                    // the AM label and "12:15"; "12:05" gets PM and stays "12:05".
                    if ( mHour >=12 ) {
                        mPm.setText(mContext.getResources().getString(R.string.event_list_item_pm));
                        mPm.setVisibility( View.VISIBLE );
                    }
                    else
                    {
                        mAm.setText(mContext.getResources().getString(R.string.event_list_item_am));
                        mAm.setVisibility( View.VISIBLE );
                    }

                    if ( mHour == 0 ) {
                        mHour = 12;
                    }
                    else if ( mHour > 12 ) {
                        mHour -= 12;
                    }

                    // Only the hour digits before ':' are replaced; the minutes and anything after
                    // them stay as formatted.
                    mSB.replace(0, mIndex, Integer.toString(mHour));
                    mTime.setText( mSB );
                }
                else {
                    mTime.setText( mDate );
                }
                mTitle.setText( event.title);
            }
        }
        return convertView;
    }

    /**
     * The list is stored as given, not copied; the fragment sets the adapter on the list view
     * again after each load so the rows pick it up.
     */
    public void setEvents( ArrayList<Event> mEvents ) {
        this.mEvents = mEvents;
    }

    public void setShowAddNewEvent(boolean mShow) {
        mShowAddNewEvent = mShow;
    }

    public boolean getShowAddNewEvent() {
        return mShowAddNewEvent;
    }
}
