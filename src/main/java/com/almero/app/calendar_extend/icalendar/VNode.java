package com.almero.app.calendar_extend.icalendar;

import java.util.ArrayList;

/** One BEGIN..END block of a vCalendar text: its name (VCALENDAR, VEVENT...) and properties. */
public class VNode {
    /**
     * Upper-cased by VCalParser, as given after "BEGIN:".
     */
    public String VName;
    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
