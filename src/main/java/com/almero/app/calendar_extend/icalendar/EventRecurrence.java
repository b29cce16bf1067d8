package com.almero.app.calendar_extend.icalendar;

import java.util.ArrayList;
import java.util.Locale;

/**
 * An RFC 2445 recurrence rule: parse reads one, toString writes one.
 */
public class EventRecurrence {
    public static final int MINUTELY = 2;
    public static final int DAILY = 4;
    public static final int WEEKLY = 5;
    public static final int MONTHLY = 6;
    public static final int YEARLY = 7;

    public static final int SU = 0x010000;
    public static final int MO = 0x020000;
    public static final int TU = 0x040000;
    public static final int WE = 0x080000;
    public static final int TH = 0x100000;
    public static final int FR = 0x200000;
    public static final int SA = 0x400000;

    private static final String[] FREQ_NAMES = { "MINUTELY", "DAILY", "WEEKLY", "MONTHLY", "YEARLY" };
    private static final int[] FREQS = { MINUTELY, DAILY, WEEKLY, MONTHLY, YEARLY };
    private static final String[] DAY_NAMES = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
    private static final int[] DAYS = { SU, MO, TU, WE, TH, FR, SA };

    public int freq;
    public String until;
    public int count;
    public int interval;

    public int[] byday;
    /** The position of each byday entry (e.g. -1 for the last); a missing entry is 0. */
    public int[] bydayNum = new int[1];
    public int bydayCount;
    public int[] bymonthday;
    public int bymonthdayCount;
    public int[] bymonth;
    public int bymonthCount;
    public int[] byyearday;
    public int byyeardayCount;

    /** Reads an RFC 2445 RRULE; throws IllegalArgumentException on one it can't read. */
    public void parse(String recur) {
        freq = 0;
        for (String part : recur.toUpperCase(Locale.US).split(";")) {
            int eq = part.indexOf('=');
            if (eq <= 0) {
                throw new IllegalArgumentException("bad part: " + part);
            }
            String name = part.substring(0, eq);
            String value = part.substring(eq + 1);
            if (name.equals("FREQ")) {
                freq = FREQS[indexOf(FREQ_NAMES, value)];
            } else if (name.equals("UNTIL")) {
                until = value;
            } else if (name.equals("COUNT")) {
                count = Integer.parseInt(value);
            } else if (name.equals("INTERVAL")) {
                interval = Integer.parseInt(value);
            } else if (name.equals("BYDAY")) {
                String[] days = value.split(",");
                byday = new int[days.length];
                bydayNum = new int[days.length];
                for (int i = 0; i < days.length; i++) {
                    String d = days[i];
                    byday[i] = DAYS[indexOf(DAY_NAMES, d.substring(Math.max(d.length() - 2, 0)))];
                    String num = d.substring(0, d.length() - 2);
                    bydayNum[i] = num.isEmpty() ? 0 : Integer.parseInt(num.replace("+", ""));
                }
                bydayCount = days.length;
            } else if (name.equals("BYMONTHDAY")) {
                bymonthday = parseInts(value);
                bymonthdayCount = bymonthday.length;
            } else if (name.equals("BYMONTH")) {
                bymonth = parseInts(value);
                bymonthCount = bymonth.length;
            } else if (name.equals("BYYEARDAY")) {
                byyearday = parseInts(value);
                byyeardayCount = byyearday.length;
            } else if (name.equals("WKST")) {
                indexOf(DAY_NAMES, value);
            } else if (name.equals("BYSETPOS") || name.equals("BYWEEKNO") || name.equals("BYHOUR")
                    || name.equals("BYMINUTE") || name.equals("BYSECOND")) {
                parseInts(value);
            } else {
                throw new IllegalArgumentException("unknown part: " + name);
            }
        }
        if (freq == 0) {
            throw new IllegalArgumentException("no FREQ in " + recur);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("FREQ=");
        for (int i = 0; i < FREQS.length; i++) {
            if (FREQS[i] == freq) {
                s.append(FREQ_NAMES[i]);
            }
        }
        if (until != null) {
            s.append(";UNTIL=").append(until);
        }
        if (count > 0) {
            s.append(";COUNT=").append(count);
        }
        if (interval > 1) {
            s.append(";INTERVAL=").append(interval);
        }
        if (bydayCount > 0) {
            s.append(";BYDAY=");
            for (int i = 0; i < bydayCount; i++) {
                int num = (bydayNum != null && i < bydayNum.length) ? bydayNum[i] : 0;
                if (i > 0) {
                    s.append(',');
                }
                if (num != 0) {
                    s.append(num);
                }
                for (int d = 0; d < DAYS.length; d++) {
                    if (DAYS[d] == byday[i]) {
                        s.append(DAY_NAMES[d]);
                    }
                }
            }
        }
        appendList(s, "BYMONTHDAY", bymonthday, bymonthdayCount);
        appendList(s, "BYYEARDAY", byyearday, byyeardayCount);
        appendList(s, "BYMONTH", bymonth, bymonthCount);
        return s.toString();
    }

    private static void appendList(StringBuilder s, String name, int[] values, int count) {
        for (int i = 0; i < count; i++) {
            s.append(i == 0 ? ";" + name + "=" : ",").append(values[i]);
        }
    }

    private static int indexOf(String[] names, String value) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(value)) {
                return i;
            }
        }
        throw new IllegalArgumentException("bad value: " + value);
    }

    private static int[] parseInts(String value) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (String v : value.split(",")) {
            list.add(Integer.parseInt(v.replace("+", "")));
        }
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }
}
