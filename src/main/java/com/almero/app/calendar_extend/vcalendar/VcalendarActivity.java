/*
 * Receives a shared vCalendar file under a custom action and passes it to VcalendarService along
 * with a target calendar taken from the device's writable, visible calendars. onCreate queries the
 * calendar provider. With several rows it shows a picker dialog backed by CalendarsAdapter; with
 * exactly one row it starts the service directly; with none it shows a failure toast. Each of
 * these paths then finishes the activity. The query cursor is held in mCursor, shared by the
 * dialog and its adapter, and closed in onDestroy.
 */
package com.almero.app.calendar_extend.vcalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.calendar_extend.R;

public class VcalendarActivity extends Activity {
    private static final String TAG = "Vcalendar_PSB";
    private static final boolean DEBUG = false;

    private Cursor mCursor;
    private AlertDialog mSelectCalendarDialog;

    /**
     * The CALENDARS_INDEX_* constants below are positions in this array, so reordering or
     * inserting a column shifts every index read through them.
     */
    static final String[] CALENDARS_PROJECTION = new String[] {
        Calendars._ID,                      // 0
        Calendars.CALENDAR_DISPLAY_NAME,    // 1
        Calendars.OWNER_ACCOUNT,            // 2
        Calendars.CALENDAR_COLOR,           // 3
        Calendars.CAN_ORGANIZER_RESPOND,    // 4
        Calendars.CALENDAR_ACCESS_LEVEL,    // 5
        Calendars.VISIBLE,                  // 6
        Calendars.MAX_REMINDERS,            // 7
        Calendars.ALLOWED_REMINDERS,        // 8
        Calendars.ALLOWED_ATTENDEE_TYPES,   // 9
        Calendars.ALLOWED_AVAILABILITY,     // 10
    };
    // The indices for the projection array above.
    static final int CALENDARS_INDEX_ID = 0;
    static final int CALENDARS_INDEX_DISPLAY_NAME = 1;
    static final int CALENDARS_INDEX_OWNER_ACCOUNT = 2;
    static final int CALENDARS_INDEX_COLOR = 3;
    static final int CALENDARS_INDEX_CAN_ORGANIZER_RESPOND = 4;
    static final int CALENDARS_INDEX_ACCESS_LEVEL = 5;
    static final int CALENDARS_INDEX_VISIBLE = 6;
    static final int CALENDARS_INDEX_MAX_REMINDERS = 7;
    static final int CALENDARS_INDEX_ALLOWED_REMINDERS = 8;
    static final int CALENDARS_INDEX_ALLOWED_ATTENDEE_TYPES = 9;
    static final int CALENDARS_INDEX_ALLOWED_AVAILABILITY = 10;

    /**
     * Keeps only calendars whose access level is at least contributor and that are marked visible,
     * so the user can only pick calendars that can take new events.
     */
    static final String CALENDARS_WHERE_WRITEABLE_VISIBLE = Calendars.CALENDAR_ACCESS_LEVEL + ">=" +
    Calendars.CAL_ACCESS_CONTRIBUTOR + " AND " + Calendars.VISIBLE + "=1";


    /**
     * Only an incoming intent with exactly this action starts the flow in onCreate.
     */
    private final String VCAL_RECEIVE_ACTION = "com.almero.vcalendar_RECEIVE_ACTION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        // The stream URI is read once here and forwarded unchanged to the service as EXTRA_STREAM.
        Uri vCalFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Any other action skips the query, so the activity neither finishes nor shows anything.
        if (action.equals( VCAL_RECEIVE_ACTION )) {
            mCursor = null;
            mCursor = getContentResolver().query(Calendars.CONTENT_URI, CALENDARS_PROJECTION, CALENDARS_WHERE_WRITEABLE_VISIBLE, null/*selectionArgs*/, null/*sortOrder*/);

            if( mCursor != null ) {
                // The cursor stays open here because the dialog adapter reads its rows until the
                // activity is destroyed.
                if (mCursor.getCount() > 1){
                    launchCalendarSelectDialog(mCursor, intent);
                } else if (mCursor.getCount() == 1){
                    // A new cursor sits before its first row, so the move is needed before any
                    // getString or getLong.
                    mCursor.moveToFirst();
                    String ownerAccount = mCursor.getString(CALENDARS_INDEX_OWNER_ACCOUNT);
                    long selectCalID = mCursor.getLong(CALENDARS_INDEX_ID);

                    Intent vIntent = new Intent(getApplicationContext(), VcalendarService.class);
                    vIntent.putExtra(Intent.EXTRA_STREAM, vCalFileUri);
                    // These extra keys and value types are the same ones the dialog path sends, so
                    // the service receives one shape from both paths.
                    vIntent.putExtra("OWNER_ACCOUNT", ownerAccount);
                    vIntent.putExtra("CALENDAR_ID", selectCalID);

                    startService(vIntent);

                    finish();
                } else {
                    Toast.makeText( getApplicationContext() , R.string.event_save_fail_message , Toast.LENGTH_SHORT ).show();
                    finish();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing here rather than after the query keeps the adapter's rows readable while the
        // picker is showing.
        if( mCursor != null ) {
            mCursor.close();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // This only replaces what getIntent returns; onCreate does not run again, so the new
        // intent's file is not processed here.
        setIntent( intent );
    }


    private void launchCalendarSelectDialog( final Cursor cursor, final Intent intent) {
        CalendarsAdapter adapter = new CalendarsAdapter(this, cursor);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of the picker counts as a failed transfer: the toast is shown and
                // the activity closes without starting the service.
                mSelectCalendarDialog.dismiss();
                Toast.makeText( getApplicationContext() , R.string.event_transfer_fail_message , Toast.LENGTH_SHORT ).show();
                finish();
            }
        };

        mSelectCalendarDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.calendar_select_dialog_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The URI comes from the intent captured when the dialog was built, not
                        // from the activity's current intent.
                        Uri vCalFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        String ownerAccount = "";
                        // These defaults reach the service only when the cursor is null: an empty
                        // account and calendar id 0.
                        long selectCalID = 0;

                        if(cursor != null) {
                            // The adapter wraps this same cursor, so the clicked list position
                            // equals the cursor row; for example, tapping the third entry gives
                            // which = 2 and reads row 2.
                            cursor.moveToPosition(which);
                            ownerAccount =cursor.getString(CALENDARS_INDEX_OWNER_ACCOUNT);
                            selectCalID = cursor.getLong(CALENDARS_INDEX_ID);
                        }

                        Intent vIntent = new Intent(getApplicationContext(), VcalendarService.class);

                        vIntent.putExtra(Intent.EXTRA_STREAM, vCalFileUri);
                        vIntent.putExtra("OWNER_ACCOUNT", ownerAccount);
                        vIntent.putExtra("CALENDAR_ID", selectCalID);

                        startService(vIntent);
                        dialog.dismiss();
                        finish();
                    }
                }).setOnCancelListener( onCancelListener ).create();

        mSelectCalendarDialog.show();
    }


    private static class CalendarsAdapter extends ResourceCursorAdapter {
        public CalendarsAdapter(Context context, Cursor c) {
            super(context, R.layout.calendar_select_dialog_item, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Columns are looked up by name instead of through the index constants; the lookup
            // throws if the cursor lacks either column.
            int accountColIndex =  cursor.getColumnIndexOrThrow(Calendars.OWNER_ACCOUNT);
            int nameColIndex = cursor.getColumnIndexOrThrow(Calendars.CALENDAR_DISPLAY_NAME);
            TextView name = view.findViewById(R.id.calendar_name);
            if (name != null) {
                String calName = cursor.getString(nameColIndex);
                name.setText(calName);
                TextView account = view.findViewById(R.id.account_name);
                // The account line is filled in only when the layout also has a name view.
                if (account != null) {
                    account.setText(cursor.getString(accountColIndex));
                    account.setVisibility(TextView.VISIBLE);
                }
            }
        }
    }
}
