package com.almero.app.calendar_extend;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The settings screen: which other items (contacts' dates, Facebook birthdays, to-dos) the list
 * shows.
 */
public class GeneralPreferences extends PreferenceActivity {

    /** The preferences that this screen writes. */
    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        addPreferencesFromResource(R.xml.general_preferences);
    }
}
