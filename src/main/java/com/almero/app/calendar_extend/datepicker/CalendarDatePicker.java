package com.almero.app.calendar_extend.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.almero.app.calendar_extend.R;
import com.android.calendarcommon.SkyLunarDate;
import com.android.calendarcommon.SkyLunarDateConvert;
import com.android.calendarcommon.SkyLunarTable;
import com.android.calendarcommon.Sun;

/**
 * Year, month and day pickers in the solar or the lunar calendar, with one line under them that
 * shows the same date in the other calendar.
 */
public class CalendarDatePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    private static final int MIN_YEAR = 1970;
    private static final int MAX_YEAR = 2036;

    public interface OnDateChangedListener {
        void onDateChanged(CalendarDatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    private final NumberPicker mYearPicker;
    private final NumberPicker mMonthPicker;
    private final NumberPicker mDayPicker;
    private final TextView mInfoLine;
    private OnDateChangedListener mListener;
    private boolean mIsLunar;
    private String mTimeZone;

    // The solar date, month 0..11.
    private int mYear;
    private int mMonth;
    private int mDay;
    // The lunar date, month 1..12.
    private int mLunarYear;
    private int mLunarMonth;
    private int mLunarDay;
    private boolean mLeap;

    public CalendarDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        mYearPicker = addPicker(context, row, MIN_YEAR, MAX_YEAR);
        mMonthPicker = addPicker(context, row, 1, 12);
        mDayPicker = addPicker(context, row, 1, 31);
        addView(row);
        mInfoLine = new TextView(context);
        mInfoLine.setGravity(Gravity.CENTER);
        mInfoLine.setPadding(0, 8, 0, 8);
        addView(mInfoLine, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private NumberPicker addPicker(Context context, LinearLayout row, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setOnValueChangedListener(this);
        row.addView(picker);
        return picker;
    }

    public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener listener) {
        mYear = year;
        mMonth = monthOfYear;
        mDay = dayOfMonth;
        if (listener != null) {
            mListener = listener;
        }
        if (!mIsLunar) {
            show();
        }
    }

    public void init_lunar(short year, byte month, byte day, OnDateChangedListener listener,
            boolean leap) {
        mLunarYear = year;
        mLunarMonth = month;
        mLunarDay = day;
        mLeap = leap;
        if (listener != null) {
            mListener = listener;
        }
        if (mIsLunar) {
            show();
        }
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        init(year, monthOfYear, dayOfMonth, null);
    }

    public void setIsLunarDate(boolean isLunar) {
        mIsLunar = isLunar;
    }

    public boolean isLunarDate() {
        return mIsLunar;
    }

    /** Turns the shown date into the other calendar: to lunar when toLunar, else to solar. */
    public void dateChange(boolean toLunar) {
        if (toLunar) {
            SkyLunarDate date = new SkyLunarDate((short) mYear, (byte) (mMonth + 1), (byte) mDay, false);
            SkyLunarDateConvert.convertDate(date, true);
            mLunarYear = date.lunarYear;
            mLunarMonth = date.lunarMonth;
            mLunarDay = date.lunarDay;
            mLeap = date.isLeapMonth;
        } else {
            SkyLunarDate date = toSolar();
            mYear = date.solarYear;
            mMonth = date.solarMonth - 1;
            mDay = date.solarDay;
        }
        show();
    }

    /**
     * Refreshes the line under the pickers: the picker's date in the calendar that is not being
     * entered.
     */
    public void setSolarInfoDate(short year, byte month, byte day, boolean isLunar) {
        if (mIsLunar) {
            SkyLunarDate date = toSolar();
            mInfoLine.setText(getContext().getString(R.string.solar) + " " + date.solarYear + "/"
                    + date.solarMonth + "/" + date.solarDay);
        } else {
            SkyLunarDate date = new SkyLunarDate((short) mYear, (byte) (mMonth + 1), (byte) mDay, false);
            SkyLunarDateConvert.convertDate(date, true);
            mInfoLine.setText(getContext().getString(R.string.lunar) + " " + date.lunarYear + "/"
                    + date.lunarMonth + "/" + date.lunarDay
                    + (date.isLeapMonth ? " (" + getContext().getString(R.string.leapmonth) + ")" : ""));
        }
    }

    public int getYear() {
        return mIsLunar ? mLunarYear : mYear;
    }

    /** 0..11 when solar, the lunar month 1..12 when lunar. */
    public int getMonth() {
        return mIsLunar ? mLunarMonth : mMonth;
    }

    public int getDayOfMonth() {
        return mIsLunar ? mLunarDay : mDay;
    }

    /** 0 solar, 1 lunar, 2 lunar leap month. */
    public int getLunarFlag() {
        return !mIsLunar ? 0 : mLeap ? 2 : 1;
    }

    public void setTimeZone(String timezone) {
        mTimeZone = timezone;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        if (mIsLunar) {
            if (picker != mDayPicker) {
                mLeap = false;
            }
            mLunarYear = mYearPicker.getValue();
            mLunarMonth = mMonthPicker.getValue();
            mLunarDay = Math.min(mDayPicker.getValue(), daysOfMonth());
        } else {
            mYear = mYearPicker.getValue();
            mMonth = mMonthPicker.getValue() - 1;
            mDay = Math.min(mDayPicker.getValue(), daysOfMonth());
        }
        show();
        if (mListener != null) {
            mListener.onDateChanged(this, getYear(), getMonth(), getDayOfMonth());
        }
    }

    private SkyLunarDate toSolar() {
        SkyLunarDate date = new SkyLunarDate((short) mLunarYear, (byte) mLunarMonth, (byte) mLunarDay, true);
        date.isLeapMonth = mLeap;
        SkyLunarDateConvert.convertDate(date, false);
        return date;
    }

    private int daysOfMonth() {
        if (!mIsLunar) {
            return Sun.getDays(mYear, mMonth + 1);
        }
        int config = SkyLunarTable.getLunarMax(mLunarYear, mLunarMonth);
        if (mLeap) {
            return (config == 4 || config == 6) ? 30 : 29;
        }
        return (config == 2 || config == 5 || config == 6) ? 30 : 29;
    }

    private void show() {
        mYearPicker.setValue(getYear());
        mMonthPicker.setValue(mIsLunar ? mLunarMonth : mMonth + 1);
        mDayPicker.setMaxValue(daysOfMonth());
        mDayPicker.setValue(getDayOfMonth());
        setSolarInfoDate((short) getYear(), (byte) getMonth(), (byte) getDayOfMonth(), mIsLunar);
    }
}
