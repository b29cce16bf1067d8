/*
 * Lists the day's events and turns a tap into a controller request. With the adapter in
 * placeholder mode any tap sends CREATE_EVENT at the placeholder's start. Otherwise OtherEvent may
 * handle the tapped event, and if it does not, VIEW_EVENT is sent unless the
 * show-event-details-with-agenda setting is on.
 */
package com.almero.app.calendar_extend.eventlist;

import android.content.Context;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.almero.app.calendar_extend.CalendarController;
import com.almero.app.calendar_extend.CalendarController.EventType;
import com.almero.app.calendar_extend.Event;
import com.almero.app.calendar_extend.R;
import com.almero.app.calendar_extend.Utils;
import com.almero.app.calendar_extend.otherevent.OtherEvent;

public class EventListView extends ListView implements AdapterView.OnItemClickListener {
    private Context mContext;

    /**
     * Read once from resources in the constructor; when true, a tap on a normal event sends
     * nothing.
     */
    boolean mShowEventDetailsWithAgenda;

    public EventListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mShowEventDetailsWithAgenda = Utils.getConfigBool(context,
                R.bool.show_event_details_with_agenda);

        initView();
    }

    private void initView() {
        setOnItemClickListener(this);
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        setVerticalScrollBarEnabled(true);

        // The scroll cache hint matches the unselected row color.
        setCacheColorHint(mContext.getResources().getColor(R.color.agenda_item_not_selected));

        // No divider between events
        setDivider(null);
        setDividerHeight(0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // The cast requires the adapter set on this list to be an EventListAdapter.
        if( ((EventListAdapter)getAdapter()).getShowAddNewEvent() ) {
            Event event = (Event)getAdapter().getItem(0);

            if( event != null ) {
                CalendarController mController = CalendarController.getInstance(mContext);
                mController.sendEventRelatedEvent(
                        this, 
                        EventType.CREATE_EVENT, 
                        -1, 
                        event.startMillis, 
                        0, 
                        0, 
                        0,
                        -1);
            }
        }
        else {
            Event event = (Event)getAdapter().getItem(position);

            if (OtherEvent.getInstance().clickOtherEvent(mContext, event))
                return;

            // Skips an id of -1; EventListAdapter reports the position as the id.
            if( id != -1 && event != null ) {
                if( !mShowEventDetailsWithAgenda ) {
                    CalendarController controller = CalendarController.getInstance(mContext);
                    // Unlike the fragment's view requests, the last argument here is the
                    // controller's current time.
                    controller.sendEventRelatedEvent(
                            this, 
                            EventType.VIEW_EVENT, 
                            event.id, 
                            event.startMillis, 
                            event.endMillis,
                            0, 
                            0, 
                            controller.getTime());
                }
            }
        }
    }

    /**
     * Empty hooks; the fragment calls onResume from its own onResume.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    public void goTo(Time time, long id, String searchQuery, boolean forced) {}

}
