/*
 * Parses and formats timestamps in one of two fixed layouts, with a four-digit or a two-digit
 * year, using a GregorianCalendar in the default time zone. The constructor picks the layout and
 * rejects any other pattern. Parse and format share that one flag and the same field order, so
 * text produced by format can be read back by parse.
 */
package com.velnelor.express.network.dartpassivecollectorlib.main;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Simple replacement for java.text.SimpleDateFormat supporting two fixed patterns
public class SimpleDateFormat {
    private final boolean twoDigitYear;

    public SimpleDateFormat(String pattern) {
        if ("yyyy-MM-dd HH:mm:ss.SSS".equals(pattern)) {
            twoDigitYear = false;
        } else if ("yy-MM-dd HH:mm:ss.SSS".equals(pattern)) {
            twoDigitYear = true;
        } else {
            throw new IllegalArgumentException("Unsupported pattern: " + pattern);
        }
    }

    public Date parse(String str) throws ParseException {
        // A well-formed string splits into seven fields: year, month, day, hour, minute, second
        // and millisecond. Any extra trailing fields are ignored.
        String[] parts = str.split("-| |:|\\.");  // split on '-' and ' ' and ':' and '.'
        if (parts.length < 7)
            throw new ParseException("Unable to split " + str, 0);
        // The calendar starts at the current time, but every field down to milliseconds is
        // overwritten, so nothing of the current time stays in the result. Out-of-range values
        // such as month 13 are not rejected; the lenient calendar rolls them forward.
        GregorianCalendar calendar = new GregorianCalendar();
        try {
            int year = Integer.parseInt(parts[0]);
            // In two-digit mode, 2000 is added to values below 100. A value of 100 or more passes
            // through unchanged even in this mode.
            if (twoDigitYear && year < 100) {
                year += 2000;
            }
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so the parsed month is lowered by one here and
            // raised by one again in format.
            calendar.set(Calendar.MONTH, Integer.parseInt(parts[1]) - 1);
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[2]));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(parts[3]));
            calendar.set(Calendar.MINUTE, Integer.parseInt(parts[4]));
            calendar.set(Calendar.SECOND, Integer.parseInt(parts[5]));
            calendar.set(Calendar.MILLISECOND, Integer.parseInt(parts[6]));
            return calendar.getTime();
        } catch (NumberFormatException e) {
            throw new ParseException(e.toString(), 0);
        }
    }

    public String format(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        // In two-digit mode only the year modulo 100 is printed, so the century is lost, and parse
        // puts it back as 2000 plus the value.
        return (twoDigitYear ? String.format("%02d", calendar.get(Calendar.YEAR) % 100) :String.format("%04d", calendar.get(Calendar.YEAR))) +
                "-" +
                String.format("%02d", calendar.get(Calendar.MONTH) + 1) +
                "-" +
                String.format("%02d", calendar.get(Calendar.DATE)) +
                " " +
                String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY)) +
                ":" +
                String.format("%02d", calendar.get(Calendar.MINUTE)) +
                ":" +
                String.format("%02d", calendar.get(Calendar.SECOND)) +
                "." +
                String.format("%03d", calendar.get(Calendar.MILLISECOND));
    }
}
