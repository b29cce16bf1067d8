package com.almero.app.calendar_extend.otherevent;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

/**
 * The contacts' date rows that OtherEvent reads, in the column order it reads them.
 */
public class ContactsInfo {
    public static final Uri CONTENT_URI = Data.CONTENT_URI;

    /**
     * The numbers are cursor column indexes; reordering this array moves every index the reader
     * uses.
     */
    public static final String[] DATA_PROJECTION = new String[] {
        Event.TYPE,                 // 0 birthday or anniversary
        Event.START_DATE,           // 1 the date text
        Data.CONTACT_ID,            // 2
        Data.DISPLAY_NAME,          // 3
        RawContacts.ACCOUNT_TYPE,   // 4
        RawContacts.SOURCE_ID,      // 5 the account's user id
        Data.DATA4,                 // 6 1: lunar, 2: lunar leap month
    };

    /**
     * Rows come in display-name order, not date order.
     */
    public static final String ORDER_BY = Data.DISPLAY_NAME + " ASC";
}
