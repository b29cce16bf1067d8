package com.almero.app.calendar_extend.icalendar;

/** A vCalendar text whose blocks do not nest. */
public class VCalException extends Exception {
    /**
     * Thrown by VDataBuilder.endRecord and by VCalParser.parse when a block is left open.
     */
    public VCalException(String message) {
        super(message);
    }
}
