/*
 * Holds one date as solar and lunar year, month and day fields plus a leap-month flag, and steps
 * the lunar fields using month configurations from SkyLunarTable.getLunarMax. A configuration
 * above 2 marks a lunar month that is followed by a leap twin with the same number, and
 * checkLeapMonth, getLeapMonth and the stepping code all rely on that. The setters and add methods
 * never keep the two halves in step. doConvertDateToLunar fills the lunar fields from the solar
 * ones, and doConvertDateToSolar goes the other way, both through SkyLunarDateConvert.convertDate.
 */
package com.android.calendarcommon;

/**
 * This class make more complatable with the class, Calendar
 *
 * But this not intended to make extended class of calendar
 */

public class SkyLunarDate {

    /**
     * Field codes shared by get, the set and add methods and getActualMaximum; they meet in the
     * same switch statements, so each value must stay distinct.
     */
    public static final int LUNARYEAR		= 1;
    public static final int LUNARMONTH	= 2;
    public static final int LUNARDAY		= 3;

    public static final int LUNARMAX    = 8; //lunarmax
    public static final int LEAPMONTH	= 4;

    public static final int SOLARYEAR	= 5;
    public static final int SOLARMONTH    = SOLARYEAR + 1;
    public static final int SOLARDAY      = SOLARYEAR + 2;

    /**
     * Range of the lunar table. addlunar clamps lunarYear into it, and SkyLunarDateConvert uses
     * lunarYear minus LUNAR_BASE_YEAR as the table row.
     */
    public static final short LUNAR_BASE_YEAR   = 1841;
    public static final short LUNAR_MAX_YEAR    = 2099;

    public short solarYear;
    public byte solarMonth;  //1 ~ 12
    public byte solarDay; 	 //1 ~ 31

    public short lunarYear;
    public byte lunarMonth;  //1 ~ 12or13
    public byte lunarDay;    //1 ~ 30
    /**
     * True when the date lies in the leap twin after month lunarMonth; both twins carry the same
     * lunarMonth number.
     */
    public boolean isLeapMonth;	//LeapMonthParsing

    public SkyLunarDate() {
        solarYear = 0;
        solarMonth = 0;
        solarDay = 0;

        lunarYear = 0;
        lunarMonth = 0;
        lunarDay = 0;

        isLeapMonth = false;
    }

    /**
     * Fills only one triple; the other stays zero and isLeapMonth stays false until a setter or
     * conversion fills them.
     */
    public SkyLunarDate(short year, byte month, byte day, boolean islunar) {
        if (islunar) //lunar - load
        {
            lunarYear = year;
            lunarMonth = month;
            lunarDay = day;
        } else { //solar
            solarYear = year;
            solarMonth = month;
            solarDay = day;
        }
    }

    /**
     * Copies every field of date into this object instead of returning a new one; it overloads
     * Object.clone, which takes no argument, rather than overriding it.
     */
    public void clone(SkyLunarDate date) {
        this.solarYear = date.solarYear;
        this.solarMonth = date.solarMonth;
        this.solarDay = date.solarDay;

        this.lunarYear = date.lunarYear;
        this.lunarMonth = date.lunarMonth;
        this.lunarDay = date.lunarDay;

        this.isLeapMonth = date.isLeapMonth;
    }

    /**
     * For LUNARDAY, the result depends on the month config from getLunarMax. Configs 1, 3 and 4
     * give 29 days, 2, 5 and 6 give 30, and any other value gives 0. In a leap month configs 4
     * and 5 give the leap twin's length instead, 30 and 29.
     */
    public int getActualMaximum(int field) {
        int ret = 0;
        byte max = 0;

        switch (field) {
            case LUNARYEAR:
                ret = 0; //performing calendar.getActualMaximum(LUNAR)
                break;
            case LUNARMONTH:
                ret = 12; // NO SUPPORT FOR LEAP
                break;
            case LUNARDAY:  //DAYCOUNT IN MONTH  29 : 30
                max = SkyLunarTable.getLunarMax(lunarYear, lunarMonth);
                switch (max) {
                    case 1:
                        ret = 29;
                        break;
                    case 2:
                        ret = 30;
                        break;
                    case 3:
                        ret = 29;
                        break;
                    case 4:
                        ret = isLeapMonth ? 30 : 29;
                        break;
                    case 5:
                        ret = isLeapMonth ? 29 : 30;
                        break;
                    case 6:
                        ret = 30;
                        break;
                }
                break;
        }
        return ret;
    }

    /**
     * Only LUNARMONTH and LUNARDAY give 1; every other code, the solar ones included, gives 0.
     */
    public int getActualMinimum(int field) {
        int ret = 0;

        switch (field) {
            case LUNARYEAR:
                ret = 0; //performing calendar.getActualMinimum(LUNAR)
                break;
            case LUNARMONTH:
                ret = 1;
                break;
            case LUNARDAY:
                ret = 1;
                break;
        }

        return ret;
    }

    /**
     * Steps the lunar fields and treats a leap twin as a month of its own; the solar fields are
     * left as they were, so call doConvertDateToSolar afterwards when both halves are needed.
     */
    public void addlunar(int field, int val) {
        switch (field) {
            case LUNARYEAR:
                lunarYear += val;
                if (lunarYear > LUNAR_MAX_YEAR) {
                    lunarYear = LUNAR_MAX_YEAR;
                } else if (lunarYear < LUNAR_BASE_YEAR) {
                    lunarYear = LUNAR_BASE_YEAR;
                }
                // The new year may have no leap twin of this month.
                isLeapMonth = isLeapMonth && checkLeapMonth();
                break;
            case LUNARMONTH:
                // From a leap twin, a forward step of any size lands on the normal month
                // lunarMonth + val. A zero or backward step goes only to the normal twin of the
                // same number, which comes just before it.
                if (isLeapMonth) {
                    if (val > 0) { // next normal month
                        lunarMonth += val;
                        isLeapMonth = false;
                    } else { // this month
                        isLeapMonth = false;
                    }
                } else {
                    // Backward from a normal month, the step lands on a leap twin when the month
                    // before has one. For example, month 5 with val -1, when month 4 is configured
                    // above 2, becomes leap month 4.
                    if (val < 0) { // prev month
                        SkyLunarDate tmpdate = null;
                        if (lunarMonth > 1) {
                            tmpdate = new SkyLunarDate(lunarYear,
                                    (byte) (lunarMonth - 1), lunarDay, true);
                        } else if (lunarMonth == 1) {
                            tmpdate = new SkyLunarDate((short) (lunarYear - 1),
                                    (byte) 12, lunarDay, true);
                        }

                        if (tmpdate.checkLeapMonth()) { // in case of prev
                            // month has leap month
                            lunarMonth += val;
                            isLeapMonth = true;
                        } else { // normal case
                            lunarMonth += val;
                        }
                    } else { // next month
                        // Forward from a normal month that has a leap twin enters that twin and
                        // keeps lunarMonth, whatever the size of val.
                        if (checkLeapMonth()) { // in case of this month has
                            // leap month and it moved
                            // to the prev month
                            isLeapMonth = true;
                        } else { // normal case
                            lunarMonth += val;
                        }
                    }
                }

                // Month 13 becomes month 1 of the next year and month 0 becomes month 12 of the
                // previous year, with the year clamped to the table range.
                if (lunarMonth > 12) {
                    lunarMonth = 1;
                    lunarYear++;
                    if (lunarYear > LUNAR_MAX_YEAR) {
                        lunarYear = LUNAR_MAX_YEAR;
                    }
                } else if (lunarMonth < 1) {
                    lunarMonth = 12;
                    lunarYear--;
                    if (lunarYear < LUNAR_BASE_YEAR) {
                        lunarYear = LUNAR_BASE_YEAR;
                    }
                }
                break;
            case LUNARDAY:
                // Going past the month length always gives day 1 of the following month or leap
                // twin, however far past it went. For example, day 29 of a 29-day month plus 1
                // gives 30, which is over 29, so the date moves on to day 1.
                lunarDay += val;
                if (lunarDay > getActualMaximum(LUNARDAY)) {
                    lunarDay = 1;

                    if (!isLeapMonth) {
                        if (checkLeapMonth()) // in case of this month has leap
                            // month in not leap state, move to leap
                            // state
                            isLeapMonth = true;
                        else
                            // normal case, move to next month
                            lunarMonth++;
                    } else { // from leap month to next month
                        lunarMonth++;
                        isLeapMonth = false;
                    }

                    if (lunarMonth > 12) {
                        lunarMonth = 1;
                        lunarYear++;
                        if (lunarYear > LUNAR_MAX_YEAR)
                            lunarYear = LUNAR_MAX_YEAR;
                    }
                } else if (lunarDay < 1) {
                    // The day before a leap month ends its normal twin; the day before a month
                    // that follows a leap twin ends that twin.
                    SkyLunarDate tmpdate;
                    if (isLeapMonth) {
                        tmpdate = new SkyLunarDate(lunarYear, lunarMonth, lunarDay, true);
                    } else if (lunarMonth > 1) {
                        tmpdate = new SkyLunarDate(lunarYear,
                                (byte) (lunarMonth - 1), lunarDay, true);
                    } else {
                        tmpdate = new SkyLunarDate((short) (lunarYear - 1),
                                (byte) 12, lunarDay, true);
                    }

                    // For example, leap month 4 day 1 minus 1 builds tmpdate as normal month 4.
                    // lunarDay becomes that month's length, lunarMonth stays 4 and isLeapMonth
                    // turns false.
                    tmpdate.isLeapMonth = !isLeapMonth && tmpdate.checkLeapMonth();

                    lunarDay = (byte) tmpdate.getActualMaximum(LUNARDAY);
                    if (!isLeapMonth)
                        lunarMonth--;
                    isLeapMonth = tmpdate.isLeapMonth;
                    if (lunarMonth < 1) {
                        lunarMonth = 12;
                        lunarYear--;
                        if (lunarYear < LUNAR_BASE_YEAR)
                            lunarYear = LUNAR_BASE_YEAR;
                    }
                }
                break;
            // Values other than 0 and 1 leave the flag as it was, and nothing checks that the
            // month actually has a leap twin.
            case LEAPMONTH:
                switch (val) {
                    case 0:
                        isLeapMonth = false;
                        break;
                    case 1:
                        isLeapMonth = true;
                        break;
                }
                break;
        }
    }

    /**
     * Writes one field with a narrowing cast and no range check. Only LUNARYEAR clears
     * isLeapMonth, so changing LUNARMONTH on a leap date keeps the flag.
     */
    public void setlunar(int field, int val) {
        switch (field) {
            case LUNARYEAR:
                lunarYear = (short) val;
                isLeapMonth = false; //RESETTING LEAPMONTH
                break;
            case LUNARMONTH:
                lunarMonth = (byte) val;
                break;
            case LUNARDAY:
                lunarDay = (byte) val;
                break;
            case LEAPMONTH:
                switch (val) {
                    case 0:
                        isLeapMonth = false;
                        break;
                    case 1:
                        isLeapMonth = true;
                        break;
                }
                break;
        }
    }

    /**
     * No validation; the solar fields keep their old values until doConvertDateToSolar runs.
     */
    public void setlunar(short lunaryear, byte lunarmonth, byte lunarday,
                         boolean isleapmonth) {
        lunarYear = lunaryear;
        lunarMonth = lunarmonth;
        lunarDay = lunarday;
        isLeapMonth = isleapmonth;
    }

    public void addsolar(int field, int val) {
        switch (field) {
            case SOLARYEAR:
                solarYear += val;
                break;
            case SOLARMONTH:
                solarMonth += val;
                break;
            case SOLARDAY:
                solarDay += val;
                break;
        }
    }

    public void setsolar(int field, int val) {
        switch (field) {
            case SOLARYEAR:
                solarYear = (short) val;
                break;
            case SOLARMONTH:
                solarMonth = (byte) val;
                break;
            case SOLARDAY:
                solarDay = (byte) val;
                break;
        }
    }

    /**
     * Compares only the lunar fields and the leap flag. Because it overloads equals(Object)
     * instead of overriding it, collections and Object-typed calls never use it.
     */
    public boolean equals(SkyLunarDate date) {
        return (lunarYear == date.lunarYear && lunarMonth == date.lunarMonth
                && lunarDay == date.lunarDay && isLeapMonth == date.isLeapMonth);
    }

    public int get(int field) {
        int temp = 0;
        switch (field) {
            case LUNARYEAR:
                temp = lunarYear;
                break;
            case LUNARMONTH:
                temp = lunarMonth;
                break;
            case LUNARDAY:
                temp = lunarDay;
                break;
            case SOLARYEAR:
                temp = solarYear;
                break;
            case SOLARMONTH:
                temp = solarMonth;
                break;
            case SOLARDAY:
                temp = solarDay;
                break;
            case LUNARMAX:
                temp = SkyLunarTable.getLunarMax(lunarYear, lunarMonth);
                break;
            default:
        }
        return temp;
    }

    /**
     * Decided by lunarYear alone, so two dates in the same lunar year are neither before nor after
     * each other.
     */
    public boolean before(SkyLunarDate date) {
        return (lunarYear < date.lunarYear) ? true : false;
    }

    public boolean after(SkyLunarDate date) {
        return (lunarYear > date.lunarYear) ? true : false;
    }

    public boolean isLeapMonth() {
        return isLeapMonth;
    }

    /**
     * True when lunarMonth of lunarYear has a config above 2, meaning a leap twin follows it.
     */
    public boolean checkLeapMonth() {
        int max = SkyLunarTable.getLunarMax(lunarYear, lunarMonth);
        if (max > 2)
            return true;
        else
            return false;
    }

    /**
     * Returns the first month from 1 to 12 whose config is above 2, or 0 when the year has none.
     */
    public int getLeapMonth() {
        int max;
        for (int i = 1; i < 13; i++) {
            max = SkyLunarTable.getLunarMax(lunarYear, i);
            if (max > 2) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Reads the solar fields and overwrites the lunar fields and isLeapMonth; convertDate's
     * success flag is not passed back.
     */
    public void doConvertDateToLunar() {
        SkyLunarDateConvert.convertDate(this, true);
    }

    /**
     * Reads the lunar fields and isLeapMonth, and overwrites the solar fields.
     */
    public void doConvertDateToSolar() {
        SkyLunarDateConvert.convertDate(this, false);
    }
}
