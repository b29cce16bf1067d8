package com.almero.app.calendar_extend.icalendar;

/** One property of a vCalendar block: its name, without parameters, and its decoded value. */
public class PropertyNode {
    /**
     * Upper-cased by VCalParser; parameters such as ENCODING or CHARSET are dropped before it is
     * stored.
     */
    public String propName;
    public String propValue;
}
