package com.lorvitec.cpit.util.text;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date formatting, parsing and truncation helpers. Parsing never throws: text that cannot be
 * parsed gives null.
 */
public class DateTools {

    /** The default text form of a date, written by {@link #toString(Date)}. */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /** The forms {@link #toDate(String)} accepts, tried in this order. */
    private static final String[] PATTERNS = {
        DEFAULT_PATTERN, "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd",
        "dd/MM/yyyy HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy"
    };

    /** Calendar fields from the largest to the smallest, for truncation. */
    private static final int[] FIELDS = {
        Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY,
        Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
    };

    /**
     * Parses text in one of the forms "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
     * "yyyy-MM-dd", "dd/MM/yyyy HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss" or "dd/MM/yyyy".
     * @return the date, or null if text is null or in none of these forms
     */
    public static Date toDate(String text) {
        if (text == null) {
            return null;
        }
        text = text.trim();
        for (String pattern : PATTERNS) {
            ParsePosition pos = new ParsePosition(0);
            Date d = newFormat(pattern).parse(text, pos);
            if (d != null && pos.getIndex() == text.length()) {
                return d;
            }
        }
        return null;
    }

    /**
     * Parses text with a SimpleDateFormat pattern in the default time zone.
     * @return the date, or null if text is null or does not match
     */
    public static Date toDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        return newFormat(pattern).parse(text.trim(), new ParsePosition(0));
    }

    /**
     * @return d in the default form {@link #DEFAULT_PATTERN}, which {@link #toDate(String)} reads back
     */
    public static String toString(Date d) {
        return toString(d, DEFAULT_PATTERN);
    }

    /**
     * @return d formatted with a SimpleDateFormat pattern; null for null
     */
    public static String toString(Date d, String pattern) {
        return d == null ? null : newFormat(pattern).format(d);
    }

    /**
     * Keeps the fields of d up to and including calendarField and resets the smaller ones, e.g.
     * 14:37:12 truncated at HOUR_OF_DAY gives 14:00:00.000.
     * @return a new Date; d is not changed
     */
    public static Date truncAt(Date d, int calendarField) {
        if (calendarField == Calendar.HOUR) {
            calendarField = Calendar.HOUR_OF_DAY;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        boolean smaller = false;
        for (int field : FIELDS) {
            if (smaller) {
                c.set(field, c.getActualMinimum(field));
            }
            if (field == calendarField) {
                smaller = true;
            }
        }
        return c.getTime();
    }

    /**
     * Adds amount to addField of d, then truncates the result at truncField.
     * @return a new Date; d is not changed
     */
    public static Date addAndTruncAt(Date d, int addField, int amount, int truncField) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(addField, amount);
        return truncAt(c.getTime(), truncField);
    }

    private static SimpleDateFormat newFormat(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f;
    }
}
