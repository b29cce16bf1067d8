/*
 * Turns calendar text into calls on a VDataBuilder: parse first unfolds the raw text into logical
 * lines, then splits each line at its first colon into a name with parameters and a value. BEGIN
 * and END lines open and close builder records, and every other line becomes a property of the
 * innermost open record, after quoted-printable decoding when its parameters ask for it. The
 * builder holds the nesting state, and parse checks at the end that no record was left open.
 */
package com.almero.app.calendar_extend.icalendar;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads vCalendar 1.0 and iCalendar 2.0 text into a VDataBuilder: folded lines are joined, and
 * QUOTED-PRINTABLE values (vCalendar 1.0's encoding) decoded.
 */
public class VCalParser {

    /**
     * Returns false when the text holds no VCALENDAR; throws VCalException on an END without its
     * BEGIN or a block left open.
     */
    public boolean parse(String text, VDataBuilder builder) throws VCalException {
        // The check ignores case and looks anywhere in the text, so BEGIN:VCALENDAR inside a value
        // also passes it.
        if (text == null || !text.toUpperCase(Locale.US).contains("BEGIN:VCALENDAR")) {
            return false;
        }
        for (String line : unfold(text)) {
            int colon = line.indexOf(':');
            // Lines without a colon are dropped without error.
            if (colon < 0) {
                continue;
            }
            // Only the first colon splits, so colons inside the value stay in it; the parameters
            // after ';' in the name part are kept for the encoding checks.
            String[] nameAndParams = line.substring(0, colon).split(";");
            String name = nameAndParams[0].trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            if (name.equals("BEGIN")) {
                builder.startRecord(value.trim().toUpperCase(Locale.US));
            } else if (name.equals("END")) {
                builder.endRecord(value.trim().toUpperCase(Locale.US));
            } else {
                if (isQuotedPrintable(nameAndParams)) {
                    value = decodeQuotedPrintable(value, charset(nameAndParams));
                }
                builder.property(name, value);
            }
        }
        // endRecord already rejects an unmatched END, so this covers the other case: a BEGIN never
        // closed, as when END:VCALENDAR is missing.
        if (builder.hasOpenRecord()) {
            throw new VCalException("a block is not ended");
        }
        return true;
    }

    /** Joins folded lines (a line that starts with a space or tab) and QUOTED-PRINTABLE soft breaks. */
    private static ArrayList<String> unfold(String text) {
        ArrayList<String> lines = new ArrayList<String>();
        boolean softBreak = false;
        // CRLF, CR and LF each end a line, and empty lines are dropped.
        for (String line : text.split("\r\n|\r|\n")) {
            int last = lines.size() - 1;
            if (last >= 0 && softBreak) {
                // Soft break: the previous line's trailing '=' is cut off before this line is
                // appended, so 'Team =' plus 'meeting' gives 'Team meeting'.
                lines.set(last, lines.get(last).substring(0, lines.get(last).length() - 1) + line);
            } else if (last >= 0 && line.length() > 0
                    && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                // A continuation line loses only its first space or tab.
                lines.set(last, lines.get(last) + line.substring(1));
            } else if (line.length() > 0) {
                lines.add(line);
            }
            last = lines.size() - 1;
            // The flag is computed on the joined line, so a chain of '='-ending lines keeps
            // joining; a line without QUOTED-PRINTABLE is not joined even if it ends in '='.
            softBreak = last >= 0 && lines.get(last).endsWith("=")
                    && lines.get(last).toUpperCase(Locale.US).contains("QUOTED-PRINTABLE");
        }
        return lines;
    }

    /**
     * params[0] is the property name, so the scan starts at 1.
     */
    private static boolean isQuotedPrintable(String[] params) {
        for (int i = 1; i < params.length; i++) {
            String p = params[i].trim().toUpperCase(Locale.US);
            if (p.equals("QUOTED-PRINTABLE") || p.equals("ENCODING=QUOTED-PRINTABLE")) {
                return true;
            }
        }
        return false;
    }

    private static String charset(String[] params) {
        for (int i = 1; i < params.length; i++) {
            String p = params[i].trim();
            if (p.toUpperCase(Locale.US).startsWith("CHARSET=")) {
                return p.substring(8);
            }
        }
        // UTF-8 applies when no CHARSET parameter is given.
        return "UTF-8";
    }

    private static String decodeQuotedPrintable(String value, String charset) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // An '=' needs two following characters; at the very end, or before non-hex
            // characters, it is written literally.
            if (c == '=' && i + 2 < value.length()) {
                int hi = Character.digit(value.charAt(i + 1), 16);
                int lo = Character.digit(value.charAt(i + 2), 16);
                if (hi >= 0 && lo >= 0) {
                    // Example: '=4A' gives 4 * 16 + 10 = 74.
                    out.write(hi * 16 + lo);
                    i += 2;
                    continue;
                }
            }
            out.write(c);
        }
        try {
            return out.toString(charset);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset.
            return out.toString();
        }
    }
}
