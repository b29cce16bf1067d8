/*
 * Checks three parsers by example. Each vCalendar 1.0 rule goes through RecurrenceTransformer and
 * is compared with the expected RRULE string. EventRecurrence parses one rule and must print it
 * back in its own field order. VCalParser fills a VDataBuilder whose node list is then inspected.
 * Malformed input must either give null or throw, depending on the parser, and the tests share no
 * state beyond the two static helpers.
 */
package com.almero.app.calendar_extend.vcalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.almero.app.calendar_extend.icalendar.EventRecurrence;
import com.almero.app.calendar_extend.icalendar.VCalException;
import com.almero.app.calendar_extend.icalendar.VCalParser;
import com.almero.app.calendar_extend.icalendar.VDataBuilder;
import com.almero.app.calendar_extend.icalendar.VNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** vCalendar 1.0 rules turned into RFC 2445, RRULE reading and writing, and the vCalendar reader. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceTest {

    /**
     * Builds a new transformer on every call; a null result means the rule form was rejected.
     */
    static String to2445(String v10) {
        return new VcalendarService.RecurrenceTransformer().to2445Format(v10);
    }

    @Test
    public void vCalendar10RuleFormsBecomeRfc2445() {
        assertEquals("FREQ=DAILY;COUNT=5;INTERVAL=2", to2445("D2 #5"));
        assertEquals("FREQ=WEEKLY;COUNT=4;BYDAY=MO,WE", to2445("W1 MO WE #4"));
        assertEquals("FREQ=MONTHLY;COUNT=3;BYDAY=1MO", to2445("MP1 1+ MO #3"));
        // A count of #0 writes no COUNT part, so it reads as no limit, and the position 1- becomes
        // the negative position -1.
        assertEquals("FREQ=MONTHLY;BYDAY=-1FR", to2445("MP1 1- FR #0"));
        assertEquals("FREQ=MONTHLY;COUNT=2;BYMONTHDAY=15", to2445("MD1 15 #2"));
        assertEquals("FREQ=YEARLY;BYMONTH=6", to2445("YM1 6 #0"));
        assertEquals("FREQ=YEARLY;COUNT=1;BYYEARDAY=100", to2445("YD1 100 #1"));
        assertEquals("FREQ=DAILY;UNTIL=20241231T000000Z", to2445("D1 20241231T000000Z"));
        assertEquals("FREQ=WEEKLY;UNTIL=20241231T000000Z;BYDAY=FR", to2445("W1 FR 20241231T000000Z"));
        // UNTIL is written before COUNT even though the date follows the count in the input.
        assertEquals("FREQ=WEEKLY;UNTIL=20241231T000000Z;COUNT=3;BYDAY=FR", to2445("W1 FR #3 20241231T000000Z"));
        assertNull(to2445("X1 #2"));
        // A trailing word that is neither a count nor a date makes the whole rule give null.
        assertNull(to2445("W1 MO #2 sometime"));
    }

    @Test
    public void rfc2445RulesAreReadAndWritten() {
        EventRecurrence r = new EventRecurrence();
        r.parse("FREQ=MONTHLY;INTERVAL=2;COUNT=6;WKST=SU;BYDAY=2TU,-1FR");
        assertEquals(EventRecurrence.MONTHLY, r.freq);
        // COUNT comes out before INTERVAL whatever the input order, and WKST=SU is not written
        // back.
        assertEquals("FREQ=MONTHLY;COUNT=6;INTERVAL=2;BYDAY=2TU,-1FR", r.toString());
        // The inputs are an unknown FREQ, no FREQ at all, an unknown key and an unknown day code;
        // any RuntimeException counts as rejection.
        for (String bad : new String[] { "FREQ=SOMETIMES", "COUNT=3", "FREQ=DAILY;COLOR=RED", "FREQ=WEEKLY;BYDAY=XX" }) {
            try {
                new EventRecurrence().parse(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    static VDataBuilder parse(String text) throws VCalException {
        VDataBuilder builder = new VDataBuilder();
        // The helper fails the test unless parse reports true, so callers only see a builder from
        // accepted input.
        assertTrue(new VCalParser().parse(text, builder));
        return builder;
    }

    @Test
    public void vCalendarReaderJoinsFoldedLinesAndChecksBlocks() throws Exception {
        // The continuation line after the CRLF starts with two spaces, and the expected "A long
        // text" shows that exactly one is dropped. The LANGUAGE and TZID parameters are kept out
        // of the property values.
        VDataBuilder builder = parse("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDESCRIPTION;LANGUAGE=en:A long\r\n  text\r\n"
                + "DTSTART;TZID=Asia/Seoul:20240902T090000\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        // There are two nodes: VCALENDAR first, then the nested VEVENT.
        assertEquals(2, builder.vNodeList.size());
        VNode event = builder.vNodeList.get(1);
        assertEquals("VEVENT", event.VName);
        assertEquals("DESCRIPTION", event.propList.get(0).propName);
        assertEquals("A long text", event.propList.get(0).propValue);
        assertEquals("DTSTART", event.propList.get(1).propName);
        assertEquals("20240902T090000", event.propList.get(1).propValue);

        // A block other than VCALENDAR is answered with false rather than an exception.
        assertFalse(new VCalParser().parse("BEGIN:VCARD\nEND:VCARD\n", new VDataBuilder()));
        // The inputs are an END that does not match the open block, an inner block left open and
        // text ending before any END; each must throw VCalException.
        for (String bad : new String[] { "BEGIN:VCALENDAR\nEND:VEVENT\nEND:VCALENDAR\n",
                "BEGIN:VCALENDAR\nBEGIN:VEVENT\nEND:VCALENDAR\n", "BEGIN:VCALENDAR\nBEGIN:VEVENT\n" }) {
            try {
                new VCalParser().parse(bad, new VDataBuilder());
                fail(bad);
            } catch (VCalException expected) {
            }
        }
    }
}
