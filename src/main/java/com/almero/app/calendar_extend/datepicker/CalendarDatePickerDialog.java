package com.almero.app.calendar_extend.datepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.android.calendarcommon.SkyLunarDate;
import com.almero.app.calendar_extend.R;

/**
 * Date picker dialog with a title toggle that switches the picker between solar and lunar entry.
 * The result is always reported to the listener as a solar date with a 0-based month.
 */
public class CalendarDatePickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener, CalendarDatePicker.OnDateChangedListener {

    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    /**
     * The callback used to indicate the user is done filling in the date.
     */
    public interface OnDateSetListener {

        /**
         * @return true -change solar to lunar , 
         *         false - The user cancelled makemycalendar.
         */
        boolean onChangeCalendarToMyCalendar();
        /**
         * @param view The view associated with this listener.
         * @param year The year that was set.
         * @param monthOfYear The month that was set (0-11) for compatibility
         *  with {@link java.util.Calendar}.
         * @param dayOfMonth The day of the month that was set.
         * @param isLunarDateFlag isLunar
         */
        void onDateSet(CalendarDatePicker view, int year,
                int monthOfYear, int dayOfMonth, int isLunarDateFlag);
    }

    private final CalendarDatePicker mDatePicker;
    private boolean mIsMyCalendar;
    private Context mContext;
    private final OnDateSetListener mCallBack;

	private boolean mIsLunarDate;
	private LinearLayout mTogBtn;
	/**
	 * Normal, pressed and focused appearances of the toggle for each mode; exactly one of them is
	 * kept inside mTogBtn at any time.
	 */
	View m_btn_solar_n, m_btn_solar_s, m_btn_solar_f;
	View m_btn_lunar_n, m_btn_lunar_s, m_btn_lunar_f;
	
    /**
     * @param context The context the dialog is to run in.
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param isMyCalendar  In use Mycalendar.
     * @param isLunarDateExist Whether the solar/lunar toggle is enabled.
     * @param islunardatepick  In use lunardate.
     * @param isleapmonth Not used.
     * @param timezone Timezone name
     */
    public CalendarDatePickerDialog(Context context, OnDateSetListener callBack,
            int year, int monthOfYear, int dayOfMonth, boolean isMyCalendar, boolean isLunarDateExist,
            boolean islunardatepick, boolean isleapmonth, String timezone) {
        this(context, 0, callBack, year, monthOfYear, dayOfMonth, isMyCalendar, isLunarDateExist,
                islunardatepick, isleapmonth, timezone);
    }

    /**
     * @param context The context the dialog is to run in.
     * @param theme the theme to apply to this dialog
     * @param callBack How the parent is notified that the date is set.
     * @param year The initial year of the dialog.
     * @param monthOfYear The initial month of the dialog.
     * @param dayOfMonth The initial day of the dialog.
     * @param isMyCalendar In use Mycalendar.
     * @param isLunarDateExist Whether the solar/lunar toggle is enabled.
     * @param islunardatepick In use lunardate.
     * @param isleapmonth Not used.
     * @param timezone Timezone name
     */
    public CalendarDatePickerDialog(Context context,
            int theme, OnDateSetListener callBack,
            int year, int monthOfYear, int dayOfMonth, boolean isMyCalendar, boolean isLunarDateExist,
            boolean islunardatepick, boolean isleapmonth, String timezone) {
        super(context, theme);
        mContext = context;
        mCallBack = callBack;
        
        // The negative button has no listener, so cancelling only dismisses the dialog.
        setButton(BUTTON_POSITIVE, context.getText(R.string.date_time_set), this);
        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), (OnClickListener) null);
        setIcon(0);
        LayoutInflater inflater =
            (LayoutInflater) mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.date_picker_dialog, null);
        setView(view);
        View titleview = inflater.inflate(R.layout.date_picker_titleview, null);
        setCustomTitle(titleview);

        mDatePicker = view.findViewById(R.id.datePicker);
        mIsMyCalendar = isMyCalendar;
        mTogBtn = titleview.findViewById(R.id.toggle);
        
		m_btn_solar_n = inflater.inflate(R.layout.date_picker_btn_solar_n,
				null);
		m_btn_solar_s = inflater.inflate(R.layout.date_picker_btn_solar_s,
				null);
		m_btn_solar_f = inflater.inflate(R.layout.date_picker_btn_solar_f,
				null);
		m_btn_lunar_n = inflater.inflate(R.layout.date_picker_btn_lunar_n,
				null);
		m_btn_lunar_s = inflater.inflate(R.layout.date_picker_btn_lunar_s,
				null);
		m_btn_lunar_f = inflater.inflate(R.layout.date_picker_btn_lunar_f,
				null);

        if (islunardatepick) {
            mTogBtn.removeAllViews();
            mTogBtn.addView(m_btn_lunar_n);
        } else {
            mTogBtn.removeAllViews();
            mTogBtn.addView(m_btn_solar_n);
        }

        // Swaps in the pressed appearance on touch down and restores the normal one on touch up.
        // Returning false leaves the event unconsumed, so the click listener still fires.
        mTogBtn.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (mIsLunarDate) {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_lunar_s);
                    } else {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_solar_s);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (mIsLunarDate) {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_lunar_n);
                    } else {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_solar_n);
                    }
                }
                return false;
            }
        });

        mTogBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (mIsLunarDate) {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_lunar_f);
                    } else {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_solar_f);
                    }

                } else {
                    if (mIsLunarDate) {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_lunar_n);
                    } else {
                        mTogBtn.removeAllViews();
                        mTogBtn.addView(m_btn_solar_n);
                    }
                }
            }
        });
        
        // Switching from solar to lunar is allowed only while the local calendar is in use.
        // Otherwise the user is asked to switch, and the mode stays solar even after the callback
        // reports success; a second tap is then needed.
        mTogBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!mIsLunarDate) {
                    if (!mIsMyCalendar) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                mContext);
                        builder.setTitle(android.R.string.dialog_alert_title)
                                .setIconAttribute(
                                        android.R.attr.alertDialogIcon)
                                .setMessage(R.string.changetomycalendar)
                                .setOnCancelListener(null);

                        builder.setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        mIsMyCalendar = mCallBack
                                                .onChangeCalendarToMyCalendar();
                                    }
                                });

                        builder.show();
                        // Returning early skips the setSolarInfoDate refresh below, since the mode
                        // has not changed.
                        return;
                    } else {
                        mIsLunarDate = true;
                        mDatePicker.setIsLunarDate(mIsLunarDate);
                        mDatePicker.dateChange(true);
                        mTogBtn.removeAllViews();
                        if (v.isFocused()) {
                            mTogBtn.addView(m_btn_lunar_f);
                        } else {
                            mTogBtn.addView(m_btn_lunar_n);
                        }
                    }
                } else {
                    mIsLunarDate = false;
                    mDatePicker.setIsLunarDate(mIsLunarDate);
                    mDatePicker.dateChange(false);
                    mTogBtn.removeAllViews();
                    if (v.isFocused()) {
                        mTogBtn.addView(m_btn_solar_f);
                    } else {
                        mTogBtn.addView(m_btn_solar_n);
                    }
                }
                // Refreshes the alternate-date label from the picker's current fields after either
                // switch, using the new mode flag.
                mDatePicker.setSolarInfoDate((short) mDatePicker.getYear(),
                        (byte) mDatePicker.getMonth(),
                        (byte) mDatePicker.getDayOfMonth(),
                        mDatePicker.isLunarDate());
            }
        });

        // The lunar flag must be set on the picker before the init calls below so that they start
        // in the right mode.
        if (islunardatepick) {
            mIsLunarDate = true;
            mDatePicker.setIsLunarDate(mIsLunarDate);
        } else {
            mIsLunarDate = false;
            mDatePicker.setIsLunarDate(mIsLunarDate);
        }
        

        // SkyLunarDate takes a 1-based month, so the 0-based monthOfYear is shifted; for example
        // March, given as 2, is passed as 3.
        SkyLunarDate m_SkyLunarDate = new SkyLunarDate((short) year, (byte)(monthOfYear + 1),
                     (byte) dayOfMonth, false);
        m_SkyLunarDate.doConvertDateToLunar();
        // Both the lunar and the solar fields are initialised so the picker can show either mode
        // without a new conversion.
        mDatePicker.init_lunar(m_SkyLunarDate.lunarYear, m_SkyLunarDate.lunarMonth,
                m_SkyLunarDate.lunarDay, this, m_SkyLunarDate.isLeapMonth);
        mDatePicker.init(year, monthOfYear, dayOfMonth, this);
        setDatePickerTimeZone(timezone);
        mDatePicker.setSolarInfoDate(m_SkyLunarDate.lunarYear, m_SkyLunarDate.lunarMonth,
                         m_SkyLunarDate.lunarDay, m_SkyLunarDate.isLeapMonth);
        if(isLunarDateExist)
                     mTogBtn.setEnabled(true);
              else
                     mTogBtn.setEnabled(false);

    }

    /**
     * Positive button. Clearing focus first commits any value still being typed in a picker field.
     * A lunar date is converted back to solar and its 1-based month reduced by one before it
     * reaches the listener.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (mCallBack != null) {
            mDatePicker.clearFocus();
        	if(mDatePicker.isLunarDate()) {
        		SkyLunarDate m_SkyLunarDate = new SkyLunarDate();
	            m_SkyLunarDate.setlunar((short)mDatePicker.getYear(), (byte)mDatePicker.getMonth(),
	                    (byte)mDatePicker.getDayOfMonth(), mDatePicker.getLunarFlag() == 2);
	            m_SkyLunarDate.doConvertDateToSolar();
	            
	            mCallBack.onDateSet(mDatePicker, m_SkyLunarDate.solarYear , m_SkyLunarDate.solarMonth - 1,
	                    m_SkyLunarDate.solarDay , mDatePicker.getLunarFlag());
        	} else {
	            mCallBack.onDateSet(mDatePicker, mDatePicker.getYear(),
                        mDatePicker.getMonth(), mDatePicker.getDayOfMonth(), mDatePicker.getLunarFlag());
        	}
        }
    }

    /**
     * Passing a null listener re-initialises the fields without registering this dialog again.
     */
    public void onDateChanged(CalendarDatePicker view, int year,
            int month, int day) {
        mDatePicker.init(year, month, day, null);
    }

    /**
     * Gets the CalendarDatePicker contained in this dialog.
     *
     * @return The calendar view.
     */
    public CalendarDatePicker getDatePicker() {
        return mDatePicker;
    }

    /**
     * Sets the DatePicker's time zone contained in this dialog.
     *
     * @param timezone The time zone for DatePicker.
     */
    public void setDatePickerTimeZone(String timezone) {
        mDatePicker.setTimeZone(timezone);
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        mDatePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    /**
     * Only the solar year, month and day are saved, a lunar entry as its solar date; the lunar
     * mode is not, so a restore rebuilds the lunar fields from the solar date.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        int year = mDatePicker.getYear();
        int month = mDatePicker.getMonth();
        int day = mDatePicker.getDayOfMonth();
        if (mDatePicker.isLunarDate()) {
            SkyLunarDate m_SkyLunarDate = new SkyLunarDate();
            m_SkyLunarDate.setlunar((short)year, (byte)month, (byte)day, mDatePicker.getLunarFlag() == 2);
            m_SkyLunarDate.doConvertDateToSolar();
            year = m_SkyLunarDate.solarYear;
            month = m_SkyLunarDate.solarMonth - 1;
            day = m_SkyLunarDate.solarDay;
        }
        state.putInt(YEAR, year);
        state.putInt(MONTH, month);
        state.putInt(DAY, day);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        int year = savedInstanceState.getInt(YEAR);
        int month = savedInstanceState.getInt(MONTH);
        int day = savedInstanceState.getInt(DAY);
        mDatePicker.init(year, month, day, this);
        // Same solar-to-lunar conversion as in the constructor, with the month shifted to 1-based.
        SkyLunarDate m_SkyLunarDate = new SkyLunarDate((short) year, (byte)(month + 1),
                     (byte) day, false);
        m_SkyLunarDate.doConvertDateToLunar();
        mDatePicker.init_lunar(m_SkyLunarDate.lunarYear, m_SkyLunarDate.lunarMonth,
                     m_SkyLunarDate.lunarDay, this, m_SkyLunarDate.isLeapMonth);
    }
}
