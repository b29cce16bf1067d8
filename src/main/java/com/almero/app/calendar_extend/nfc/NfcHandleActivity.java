/*
 * Receives an NFC NDEF intent, takes the first record of the first message as text, and accepts it
 * only if it contains "BEGIN:VCALENDAR". It then queries the calendars that are visible and
 * writable at contributor level or above. It passes the text, with the chosen calendar's owner
 * account and id, to NfcHandleService as the extras ICALENDAR_STRING, OWNER_ACCOUNT and
 * CALENDAR_ID. A single calendar is used directly, several are offered in a dialog, and none shows
 * a failure toast. The query cursor is kept in mCursor, feeds the dialog adapter and is closed in
 * onDestroy.
 */
package com.almero.app.calendar_extend.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.app.calendar_extend.R;
import com.almero.app.calendar_extend.addcalendar.MyCalendar;

public class NfcHandleActivity extends Activity {

    private static final boolean DEBUG = false;
    private static final String TAG = "NfcHandleActivity";

    /** Selected calendar listview adapter */
    private static class SelectCalAdapter extends ResourceCursorAdapter{

        /**
         * Rows are inflated from calendar_select_dialog_item and bound from the given cursor,
         * which must carry the columns of CALENDARS_PROJECTION.
         */
        public SelectCalAdapter(Context context, Cursor c) {
            super(context, R.layout.calendar_select_dialog_item, c);
        }

        /**
         * Writes the display name into calendar_name and the owner account into account_name,
         * which is then made visible; the account is written only when both views exist in the
         * row. A row whose name and owner both equal the values MyCalendar reports for the app's
         * own calendar shows localized strings instead of the raw values.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // getColumnIndexOrThrow throws if the cursor lacks the named column.
            int displayNameColumn = cursor.getColumnIndexOrThrow(CALENDARS_PROJECTION[CALENDARS_INDEX_DISPLAY_NAME]);
            int ownerAccountColumn = cursor.getColumnIndexOrThrow(CALENDARS_PROJECTION[CALENDARS_INDEX_OWNER_ACCOUNT]);

            TextView calName = view.findViewById(R.id.calendar_name);
            if( calName != null) {
                String calendarDisplayName = cursor.getString(displayNameColumn);
                calName.setText(calendarDisplayName);
                TextView accountName = view.findViewById(R.id.account_name);
                if( accountName != null) {
                    accountName.setText(cursor.getString(ownerAccountColumn));
                    accountName.setVisibility(View.VISIBLE);

                    // Update calendar name to my calendar naming only for my calendar.
                    String calendarOwnerAccount = cursor.getString(ownerAccountColumn);
                    if (calendarDisplayName != null && calendarDisplayName.equals(MyCalendar.getMyCalendarAccountDisplayName(context))
                            && calendarOwnerAccount != null && calendarOwnerAccount.equals(MyCalendar.getMyCalendarOwnerAccount(context)) ) {
                        calName.setText(R.string.my_calendar_display_name);
                        accountName.setText(R.string.my_calendar_owner_account);
                    }
                }
            }
        }

    }

    /**
     * Kept in a field so the cancel listener, created before the dialog exists, can dismiss it.
     */
    private AlertDialog mSelectCalendarDialog;

    /**
     * Column order must match the CALENDARS_INDEX constants below; for example, index 2 reads
     * OWNER_ACCOUNT. This file reads only the id, display name and owner account.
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
    static final int CALENDARS_INDEX_ID                     = 0;
    static final int CALENDARS_INDEX_DISPLAY_NAME           = 1;
    static final int CALENDARS_INDEX_OWNER_ACCOUNT          = 2;
    static final int CALENDARS_INDEX_COLOR                  = 3;
    static final int CALENDARS_INDEX_CAN_ORGANIZER_RESPOND  = 4;
    static final int CALENDARS_INDEX_ACCESS_LEVEL           = 5;
    static final int CALENDARS_INDEX_VISIBLE                = 6;
    static final int CALENDARS_INDEX_MAX_REMINDERS          = 7;
    static final int CALENDARS_INDEX_ALLOWED_REMINDERS      = 8;
    static final int CALENDARS_INDEX_ALLOWED_ATTENDEE_TYPES = 9;
    static final int CALENDARS_INDEX_ALLOWED_AVAILABILITY   = 10;

    /**
     * Access level must be contributor or higher and VISIBLE must equal 1, so a read-only or
     * hidden calendar is never offered.
     */
    static final String CALENDARS_WHERE_WRITEABLE_VISIBLE = Calendars.CALENDAR_ACCESS_LEVEL + ">="
            + Calendars.CAL_ACCESS_CONTRIBUTOR + " AND " + Calendars.VISIBLE + "=1";

    private Cursor mCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
            Parcelable[] rawMsgs = intent.getParcelableArrayExtra( NfcAdapter.EXTRA_NDEF_MESSAGES);
            // Only the first message is used; a missing or foreign parcelable ends here.
            if (rawMsgs == null || rawMsgs.length == 0 || !(rawMsgs[0] instanceof NdefMessage)) {
                finish();
                return;
            }
            NdefMessage msg = (NdefMessage)rawMsgs[0];
            // The first record and its payload must exist; the dialog's click handler later reads
            // the same record again without repeating these checks.
            if (msg.getRecords() == null || msg.getRecords().length == 0
                    || msg.getRecords()[0].getPayload() == null) {
                finish();
                return;
            }

            // Decoded with the platform default charset.
            String iCalendarStr = new String(msg.getRecords()[0].getPayload());

            // This is a substring test, so the marker may appear anywhere in the payload.
            if (iCalendarStr.contains("BEGIN:VCALENDAR") == false) {
                finish();
                return;
            }

            // The cursor is not closed here because the selection dialog keeps reading it after
            // onCreate returns.
            mCursor = this.getContentResolver().query(Calendars.CONTENT_URI, CALENDARS_PROJECTION,
                     CALENDARS_WHERE_WRITEABLE_VISIBLE, null, null);

            if(mCursor != null){
                // A count above one shows the picker, exactly one goes straight to the service,
                // and zero shows the failure toast.
                if ( mCursor.getCount() > 1){
                    launchCalendarSelectDialog(mCursor , intent);
                } else if (mCursor.getCount() == 1){
                    mCursor.moveToFirst();
                    String ownerAccount = mCursor.getString(CALENDARS_INDEX_OWNER_ACCOUNT);
                    long calendarId = mCursor.getLong(CALENDARS_INDEX_ID);

                    // The extra keys must match the names that NfcHandleService reads in
                    // onStartCommand.
                    Intent serviceIntent = new Intent(getApplicationContext(),NfcHandleService.class);
                    serviceIntent.putExtra("ICALENDAR_STRING", iCalendarStr);
                    serviceIntent.putExtra("OWNER_ACCOUNT", ownerAccount);
                    serviceIntent.putExtra("CALENDAR_ID", calendarId);
                    startService(serviceIntent);

                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.event_transfer_fail_message, Toast.LENGTH_SHORT)
                    .show();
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
        if(mCursor != null){
            mCursor.close();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only stores the newer intent so that later getIntent calls return it; onCreate does not
        // run again for it.
        setIntent(intent);
    }

    /**
     * Shows one list entry per cursor row. Picking a row starts the service with that calendar,
     * while cancelling shows the failure toast and finishes.
     */
    private void launchCalendarSelectDialog(final Cursor cursor, final Intent intent) {
        SelectCalAdapter adapter = new SelectCalAdapter(NfcHandleActivity.this, cursor);

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                mSelectCalendarDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.event_transfer_fail_message, Toast.LENGTH_SHORT)
                .show();
                finish();
            }
        };

        mSelectCalendarDialog = new AlertDialog.Builder(NfcHandleActivity.this)
                .setTitle(R.string.calendar_select_dialog_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Reads the payload again from the captured intent, relying on the checks
                        // onCreate already made on the first message and record.
                        Parcelable[] rawMsgs = intent.getParcelableArrayExtra( NfcAdapter.EXTRA_NDEF_MESSAGES);
                        NdefMessage msg = (NdefMessage)rawMsgs[0];

                        String iCalendarStr = new String(msg.getRecords()[0].getPayload());

                        // If the cursor is null, these defaults are sent: an empty owner account
                        // and calendar id 0.
                        String ownerAccount = "";
                        long calendarId = 0;
                        if( cursor != null){
                            // which is the clicked list position; because the adapter was built on
                            // this same cursor, it is also the cursor row.
                            cursor.moveToPosition(which);
                            ownerAccount = cursor.getString(CALENDARS_INDEX_OWNER_ACCOUNT);
                            calendarId = cursor.getLong(CALENDARS_INDEX_ID);
                        }

                        Intent serviceIntent = new Intent(getApplicationContext(),NfcHandleService.class);
                        serviceIntent.putExtra("ICALENDAR_STRING", iCalendarStr);
                        serviceIntent.putExtra("OWNER_ACCOUNT", ownerAccount);
                        serviceIntent.putExtra("CALENDAR_ID", calendarId);
                        startService(serviceIntent);
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(onCancelListener)
                .create();
        mSelectCalendarDialog.show();
    }
}
