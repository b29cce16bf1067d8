/*
 * Shows one day's events in a list and lets the user open, edit or delete them. A GO_TO or
 * EVENTS_CHANGED event from CalendarController and view creation both call loadEvents, which asks
 * EventLoader for one day in the background. When the load finishes, its callback sets the date
 * header, adds a placeholder event when the day is empty, and hands the list to EventListAdapter
 * on the EventListView. A long press either sends CREATE_EVENT for the placeholder or opens a
 * dialog whose entries depend on the calendar access level read from the calendar provider, and
 * each choice goes back through CalendarController. The loader thread runs between onResume and
 * onPause, and mTempTime is a scratch Time shared by getDay, the load callback and the timezone
 * updater.
 */
package com.almero.app.calendar_extend.eventlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.almero.app.calendar_extend.CalendarController;
import com.almero.app.calendar_extend.CalendarController.EventInfo;
import com.almero.app.calendar_extend.CalendarController.EventType;
import com.almero.app.calendar_extend.Event;
import com.almero.app.calendar_extend.EventLoader;
import com.almero.app.calendar_extend.R;
import com.almero.app.calendar_extend.Utils;
import com.almero.app.calendar_extend.otherevent.OtherEvent;

import java.util.ArrayList;
import java.util.Locale;

public class EventListFragment extends Fragment implements 
    DialogInterface.OnKeyListener,
    AbsListView.OnScrollListener, 
    AdapterView.OnItemLongClickListener,
    CalendarController.EventHandler {

    /**
     * Set in onAttach to the host activity and used for resources, controller lookups and dialogs.
     */
    protected Context mContext;
    
    //### event ###//
    private EventListAdapter mEventAdapter;
    private EventListView mEventListView = null;

    EventLoader mEventLoader;

    /**
     * Millisecond time of the day to show; the constructor seeds it and handleEvent replaces it
     * with the selected time.
     */
    private long mStartTime;
    protected int mLastLoadedJulianDay;
    protected int mFirstLoadedJulianDay;
    
    /**
     * Scratch Time shared by several methods; each use sets it before reading, and mTZUpdater
     * keeps its timezone in line with the app setting.
     */
    Time mTempTime = new Time();
    TextView mEventListHeader;

    /**
     * Seeds the start time; mTempTime still has its default timezone here, and onAttach replaces
     * it.
     */
    public EventListFragment(long startTime, boolean isAgenda) {
        mStartTime = startTime;
        mTempTime.set(startTime);
        mTempTime.normalize(true);
    }
    
    /**
     * The no-argument form starts at time 0, so the first load covers the day of time 0 until
     * handleEvent sets another time.
     */
    public EventListFragment () {
    	this(0, false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}
    
    /**
     * The controller uses this mask to choose which events reach handleEvent: navigation and event
     * changes.
     */
    @Override
    public long getSupportedEventTypes() {
        return EventType.GO_TO | EventType.EVENTS_CHANGED;
    }
    
    /**
     * Returns the Julian day of startTime's midnight in mTempTime's timezone. normalize supplies
     * the millis and gmtoff the offset that getJulianDay needs, and because the time fields are
     * cleared first, any time on the same day gives the same number.
     */
    private int getDay(long startTime) {
        mTempTime.set(startTime);
        mTempTime.hour = 0;
        mTempTime.minute = 0;
        mTempTime.second = 0;
        return Time.getJulianDay(mTempTime.normalize(true), mTempTime.gmtoff);
    }

    @Override
    public void handleEvent(EventInfo event) {
        // Every handled event takes its selected time. The load waits until both the loader from
        // onAttach and the list view from onCreateView exist, and onCreateView then loads the
        // stored time itself.
        mStartTime = event.selectedTime.toMillis(true);
        if( mEventLoader != null && mEventListView != null )
            loadEvents(getDay(mStartTime));
    }
    
    @Override
    public void eventsChanged() {}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        
        // Set before any load so that getDay already works in the local zone; mTZUpdater then
        // replaces it with the app's timezone setting.
        mTempTime.timezone = Time.getCurrentTimezone();
        
        // Created here, ahead of the view, so the first load in onCreateView finds a loader.
        mEventLoader = new EventLoader(getActivity());
        mEventAdapter = new EventListAdapter(mContext);
        mTZUpdater.run();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_list_fragment, null);
        
        mEventListView = view.findViewById(R.id.events_list);
        mEventListView.setClickable(true);
        mEventListHeader = view.findViewById(R.id.focus_date);
        
        mEventListView.setOnItemLongClickListener(this);
        
        // First load for the stored start day; the results arrive later through the loader
        // callback.
        if( mEventLoader != null && mEventListView != null )
            loadEvents(getDay(mStartTime));

        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    } 

    /**
     * startday is a Julian day, while the header and placeholder use mStartTime as it stands when
     * the callback runs.
     */
    public void loadEvents(final int startday) {
        // Cleared before loading so that, once events arrive, rows from an earlier empty day are
        // not drawn as placeholders.
        mEventAdapter.setShowAddNewEvent(false);
        final ArrayList<Event> events = new ArrayList<Event>();
        // Loads one day, starting at startday, into the fresh list. The Runnable runs when loading
        // finishes and mCancelCallback, which does nothing, runs on cancel.
        mEventLoader.loadEventsInBackground(1, events, startday, true, new Runnable() {
            public void run() {
                // Show the start day in the header
                mTempTime.set(mStartTime);
                mTempTime.hour = 0;
                mTempTime.minute = 0;
                mTempTime.normalize(true);            
                setFocusDate(mTempTime);

                // No events: add a placeholder item that leads to creating a new event
                if( events.size() == 0 ) {
                    // The placeholder starts on the shown day at the hour and minute of the
                    // controller's time; with the controller at 09:40 it starts at 09:40 on that
                    // day and becomes the new event's start.
                    CalendarController mController = CalendarController.getInstance(mContext);
                    Time curTime = new Time(Utils.getTimeZone(mContext, mTZUpdater));
                    curTime.set(mController.getTime());
                    mTempTime.set(mStartTime);
                    mTempTime.hour = curTime.hour;
                    mTempTime.minute = curTime.minute;
                    Event mDummyEvent = new Event();
                    mDummyEvent.startMillis = mTempTime.normalize(true);
                    // Only startMillis is set, because the click and long-click handlers read
                    // nothing else from the placeholder and the adapter does not read it at all.
                    events.add(mDummyEvent);
                    mEventAdapter.setShowAddNewEvent( true );
                }

                mEventAdapter.setEvents(events);
                // Setting the adapter again rebinds every row, so the new list shows without
                // notifyDataSetChanged.
                mEventListView.setAdapter(mEventAdapter);
            }
        }, mCancelCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The timezone may have changed while the fragment was paused, so it is refreshed before
        // the rows redraw.
        mTZUpdater.run();
        mEventListView.onResume();
        // Paired with stopBackgroundThread in onPause, so the loader thread runs only while the
        // fragment is resumed.
        mEventLoader.startBackgroundThread();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mEventLoader.stopBackgroundThread();
        
        // Only the latest long-press dialog is tracked, so only that one is dismissed here.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    /**
     * Copies the app's timezone into the scratch Time and redraws the rows; it passes itself to
     * Utils.getTimeZone as the callback argument and runs from onAttach and onResume.
     */
    private final Runnable mTZUpdater = new Runnable() {
        public void run() {
            mTempTime.timezone = Utils.getTimeZone(mContext, mTZUpdater);
            if( mEventAdapter != null )
                mEventAdapter.notifyDataSetChanged();
        }
    };

    //Context Menu
    private static final String CALENDARS_WHERE = Calendars._ID + "=%d";
    /**
     * Column positions in CALENDARS_PROJECTION; they must change together with it.
     */
    private static final int CALENDARS_INDEX_ACCESS_LEVEL = 1;
    private static final int CALENDARS_INDEX_OWNER_ACCOUNT = 2;
    private static final String[] CALENDARS_PROJECTION = new String[] {
        Calendars._ID,              // 0
        Calendars.CALENDAR_ACCESS_LEVEL, // 1
        Calendars.OWNER_ACCOUNT,    // 2
    };

    /**
     * Labels of the current long-press dialog; they are rebuilt on every long press and read by
     * the dialog's click handler to map an entry to an action.
     */
    ArrayList<String> mLabel = new ArrayList<String>();

    /**
     * Ordered so that ">= ACCESS_LEVEL_DELETE" covers both delete-only and edit, since edit rights
     * include deletion.
     */
    private static final int ACCESS_LEVEL_NONE = 0;
    private static final int ACCESS_LEVEL_DELETE = 1;
    private static final int ACCESS_LEVEL_EDIT = 2;

    private static final int MENU_EVENT_VIEW = 1;
    private static final int MENU_EVENT_EDIT = 2;
    private static final int MENU_EVENT_DELETE = 3;

    private AlertDialog mAlertDialog;
    /**
     * Handed to EventLoader as the cancel callback; a cancelled load needs no cleanup here.
     */
    private Runnable mCancelCallback = new Runnable() {
        public void run() {}
    };
    private ContextMenuHandler mContextMenuHandler = new ContextMenuHandler();

    private class ContextMenuHandler implements 
    MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // getItem returns null for a stale position, and each case checks for that before
            // sending anything.
            Event data = (Event) mEventAdapter.getItem(((AdapterContextMenuInfo)item.getMenuInfo()).position);
            CalendarController controller = CalendarController.getInstance(mContext);

            switch (item.getItemId()) {
                case MENU_EVENT_VIEW:
                    if( data != null ) {
                        // OtherEvent gets the first chance; when it returns true the event is
                        // handled there and no controller request is sent.
                        if (OtherEvent.getInstance().clickOtherEvent(mContext, data)){
                            return true;
                        }
                        // Asks the controller to view this event instance, identified by its id
                        // together with its start and end.
                        controller.sendEventRelatedEvent(
                                    this,
                                    EventType.VIEW_EVENT, 
                                    data.id, 
                                    data.startMillis, 
                                    data.endMillis,
                                    0, 
                                    0, 
                                    -1);
                    }
                    break;
                case MENU_EVENT_EDIT:
                    if( data != null ) {
                        controller.sendEventRelatedEvent(
                                    this, 
                                    EventType.EDIT_EVENT,
                                    data.id, 
                                    data.startMillis, 
                                    data.endMillis,
                                    0, 
                                    0, 
                                    -1);
                    }
                    break;
                case MENU_EVENT_DELETE:
                    if( data != null ) {
                        controller.sendEventRelatedEvent(
                                    this, 
                                    EventType.DELETE_EVENT,
                                    data.id, 
                                    data.startMillis, 
                                    data.endMillis,
                                    0, 
                                    0, 
                                    -1);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

    }

    /**
     * Returns one of ACCESS_LEVEL_DELETE, ACCESS_LEVEL_EDIT or ACCESS_LEVEL_NONE. 
     */
    private static int getEventAccessLevel(Context context, Event e) {
        // Two queries: the event's row gives its calendar id, then that calendar's row gives the
        // access level and owner account.
        int accessLevel = ACCESS_LEVEL_NONE;
        ContentResolver cr = context.getContentResolver();

        // Get the calendarId for this event
        Cursor cursor = cr.query(ContentUris.withAppendedId(Events.CONTENT_URI, e.id),
                        new String[] { Events.CALENDAR_ID }, null /* selection */,
                        null /* selectionArgs */, null /* sort */);
        if (cursor == null) {
            return accessLevel;
        }
        // With no event row there is nothing to look up, so the cursor is closed and no rights are
        // reported.
        if (cursor.getCount() == 0) {
            cursor.close();
            return accessLevel;
        }
        // The query is by a single id, so only the first row matters.
        cursor.moveToFirst();
        long calendarId = cursor.getLong(0);
        cursor.close();
        Uri uri = Calendars.CONTENT_URI;
        // Locale.US keeps the number in ASCII digits in the selection string, as in "_id=42".
        String where = String.format(Locale.US, CALENDARS_WHERE, calendarId);
        cursor = cr.query(uri, CALENDARS_PROJECTION, where, null, null);

        String calendarOwnerAccount = null;
        // No row for the calendar leaves no rights, as above.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                accessLevel = cursor.getInt(CALENDARS_INDEX_ACCESS_LEVEL);
                calendarOwnerAccount = cursor.getString(CALENDARS_INDEX_OWNER_ACCOUNT);
            }
            cursor.close();
        }

        // Check the permission level and act accordingly
        if (accessLevel < Calendars.CAL_ACCESS_CONTRIBUTOR) {
            return ACCESS_LEVEL_NONE;
        } else if (e.guestsCanModify) {
            return ACCESS_LEVEL_EDIT;
        } else if (!TextUtils.isEmpty(calendarOwnerAccount) &&
                calendarOwnerAccount.equalsIgnoreCase(e.organizer)) {
            return ACCESS_LEVEL_EDIT;
        } else {
            return ACCESS_LEVEL_DELETE;
        }
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Position of the pressed row in the adapter; getItem returns null if it is out of range.
        int id = ((AdapterContextMenuInfo)menuInfo).position;
        Event data = (Event) mEventAdapter.getItem(id);

        // Holidays get no menu at all.
        if( data != null && data.id != OtherEvent.CUSTOM_EVENT_ID_HOLIDAY) {
            int accessLevel = ACCESS_LEVEL_NONE;
            // The header shows the event's start date with weekday and abbreviated month; the
            // start is passed as both ends.
            String title = Utils.formatDateRange(getActivity(), data.startMillis, data.startMillis,
                            DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_MONTH);
            menu.setHeaderTitle(title);
            MenuItem item;
            item = menu.add(Menu.NONE, MENU_EVENT_VIEW, Menu.NONE,
                            R.string.event_view);
            item.setOnMenuItemClickListener(mContextMenuHandler);
            item.setIcon(android.R.drawable.ic_menu_info_details);

            // Birthdays, anniversaries and to-dos only offer view, with no provider lookup.
            if( data.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT && data.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_2
                    && data.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_FACEBOOK && data.id != OtherEvent.CUSTOM_EVENT_ID_TODO) {
                // The provider lookup runs on the calling thread while the menu is built.
                accessLevel = getEventAccessLevel(getActivity(), data);

                // Edit appears only at EDIT level, delete at either DELETE or EDIT.
                if (accessLevel == ACCESS_LEVEL_EDIT) {
                    item = menu.add(Menu.NONE, MENU_EVENT_EDIT, Menu.NONE,
                                    R.string.event_edit);
                    item.setOnMenuItemClickListener(mContextMenuHandler);
                    item.setIcon(android.R.drawable.ic_menu_edit);
                    item.setAlphabeticShortcut('e');
                }

                if (accessLevel >= ACCESS_LEVEL_DELETE) {
                    item = menu.add(Menu.NONE, MENU_EVENT_DELETE, Menu.NONE,
                                    R.string.event_delete);
                    item.setOnMenuItemClickListener(mContextMenuHandler);
                    item.setIcon(android.R.drawable.ic_menu_delete);
                }
            }
        }
    }

    /**
     * Position of the last long-pressed row, read later by the dialog listener because that click
     * arrives after this method has returned.
     */
    int mPosition=0;
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Cleared first so labels from an earlier dialog never mix in.
        mLabel.clear();
        mPosition = position;
        // In placeholder mode the only item is the placeholder, so item 0 supplies the start time
        // whichever row was pressed.
        if( mEventAdapter.getShowAddNewEvent() ) {
            Event data = (Event) mEventAdapter.getItem(0);

            if( data != null ) {
                CalendarController mController = CalendarController.getInstance(mContext);
                // An id of -1 names no existing event; the new event starts at the placeholder's
                // time.
                mController.sendEventRelatedEvent(
                        this, 
                        EventType.CREATE_EVENT, 
                        -1, 
                        data.startMillis, 
                        0, 
                        0, 
                        0,
                        -1);
            }
        }
        else {
            Event data = (Event) mEventAdapter.getItem(position);
            if( data != null && data.id != OtherEvent.CUSTOM_EVENT_ID_HOLIDAY) {
                int accessLevel = ACCESS_LEVEL_NONE;
                String title = Utils.formatDateRange(getActivity(), data.startMillis, data.startMillis,
                                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_MONTH);

                mLabel.add(getResources().getString(R.string.event_view));

                // Same filter as in onCreateContextMenu: these ids get only the view entry and no
                // provider lookup.
                if( data.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT && data.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_2
                        && data.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_FACEBOOK && data.id != OtherEvent.CUSTOM_EVENT_ID_TODO) {
                    accessLevel = getEventAccessLevel(getActivity(), data);

                    if (accessLevel == ACCESS_LEVEL_EDIT) {
                        mLabel.add(getResources().getString(R.string.event_edit));
            
                    }

                    if (accessLevel >= ACCESS_LEVEL_DELETE) {
                        mLabel.add(getResources().getString(R.string.event_delete));
                    }

                }

                // mLabel backs the dialog list, so its entries appear in mLabel's order and
                // whichButton indexes it directly.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item_1, mLabel);
                AlertDialog dialog = new AlertDialog.Builder(mContext)
                    .setTitle(title)
                    .setAdapter(adapter, 
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CalendarController controller = CalendarController.getInstance(mContext);

                                Event data = (Event) mEventAdapter.getItem(mPosition);
                                // Matched by label text rather than by index because the entries
                                // vary: at DELETE level the list is view, delete, so index 1 means
                                // delete, while at EDIT level index 1 means edit.
                                if( mLabel.get(whichButton).equals(getString(R.string.event_view))) {
                                    if( data != null ) {
                                        if (OtherEvent.getInstance().clickOtherEvent(mContext, data)){
                                            return;
                                        }
                                        // Here this is the click listener, not the fragment, and
                                        // it is passed as the sender.
                                        controller.sendEventRelatedEvent(
                                                this,
                                                EventType.VIEW_EVENT, 
                                                data.id, 
                                                data.startMillis, 
                                                data.endMillis,
                                                0, 
                                                0, 
                                                -1);
                                    }
                                }
                                else if( mLabel.get(whichButton).equals(getString(R.string.event_edit))) {
                                    if( data != null ) {
                                        controller.sendEventRelatedEvent(
                                                this, 
                                                EventType.EDIT_EVENT,
                                                data.id, 
                                                data.startMillis, 
                                                data.endMillis,
                                                0, 
                                                0, 
                                                -1);
                                    }
                                }
                                else if( mLabel.get(whichButton).equals(getString(R.string.event_delete))) {
                                    if( data != null ) {
                                        controller.sendEventRelatedEvent(
                                                this, 
                                                EventType.DELETE_EVENT,
                                                data.id, 
                                                data.startMillis, 
                                                data.endMillis,
                                                0, 
                                                0, 
                                                -1);
                                    }
                                }
                                else
                                    dialog.dismiss();
                            }
                        })
                .show();

                // Registered after show, so the search key is ignored while the dialog is open.
                dialog.setOnKeyListener(this);
                // Kept so that onPause can dismiss it.
                mAlertDialog = dialog;
            }
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    /**
     * Returns true only for the search key, which swallows it; every other key goes on to the
     * dialog's normal handling.
     */
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Handle search key
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            return true;
        }
        return false;
    }

    /**
     * Normalizes the given Time in place and writes its formatted date to the header. The year is
     * always shown and the full date only when the device uses 24-hour time; without a header view
     * nothing is written.
     */
    public void setFocusDate(Time mTime) {
        int mFlag = DateUtils.FORMAT_SHOW_YEAR;
        if ( DateFormat.is24HourFormat(mContext) )
            mFlag |= DateUtils.FORMAT_SHOW_DATE;

        long mMillis = mTime.normalize(true);
        String mDate = Utils.formatDateRange(mContext, mMillis, mMillis, mFlag);
        if( mEventListHeader != null) {
            mEventListHeader.setText(mDate);
        }
    }

    /**
     * Does nothing while the activity is finishing; true scrolls by +300 pixels and false by -300,
     * each over 700 ms.
     */
    public void scrollView(boolean mUpDirection) {
        if (getActivity().isFinishing())
            return;
        
        if( mEventListView != null ) {
            if( mUpDirection )
                mEventListView.smoothScrollBy( 300,700 );
            else
                mEventListView.smoothScrollBy( -300,700 );
        }
    }
}
