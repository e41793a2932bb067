/*
 * Checks a date against per-slot masks, which are strings of digits where '1' marks an allowed
 * slot. Each check reads the slot with a Calendar in the default time zone, and
 * validateTemporalMasks passes only if every check passes.
 */
package com.lorvitec.scheduler.util;

import com.lorvitec.cpit.util.text.DateTools;

import java.util.Calendar;
import java.util.Date;

public class MaskValidator {

    public static boolean validateTemporalMasks(Date d, String dayOfMonthMask, String dayOfWeekMask, String hourOfDayMask, String minuteOfHourMask) {
        boolean res;
        // The && chain stops at the first failing mask, so later masks are not parsed at all.
        res = validateDayOfMonthMask(d, dayOfMonthMask);
        res = res && validateDayOfWeekMask(d, dayOfWeekMask);
        res = res && validateHourOfDayMask(d, hourOfDayMask);
        res = res && validateMinuteOfHourMask(d, minuteOfHourMask);
        return res;
    }

    public static boolean validateDayOfMonthMask(Date d, String maskStr) {
        boolean res = true;
        // A null date or mask means no restriction and yields true.
        if (d != null && maskStr != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);

            // Days of month start at 1, so day 2 reads character index 1.
            int pos = c.get(Calendar.DAY_OF_MONTH) - 1;
            // A non-digit character throws NumberFormatException, and a mask too short for the
            // slot throws StringIndexOutOfBoundsException.
            res = Integer.parseInt(maskStr.substring(pos, pos + 1)) == 1;
        }
        return res;
    }

    public static boolean validateDayOfWeekMask(Date d, String maskStr) {
        boolean res = true;
        if (d != null && maskStr != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);

            // Calendar numbers SUNDAY as 1, so index 0 is Sunday and index 6 is Saturday.
            int pos = c.get(Calendar.DAY_OF_WEEK) - 1;
            res = Integer.parseInt(maskStr.substring(pos, pos + 1)) == 1;
        }
        return res;
    }

    public static boolean validateHourOfDayMask(Date d, String maskStr) {
        boolean res = true;
        if (d != null && maskStr != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);

            // Hours 0 to 23 index directly. At 16:00 with mask "111111111111110001111111", index
            // 16 is '0', so the check fails.
            int pos = c.get(Calendar.HOUR_OF_DAY);
            res = Integer.parseInt(maskStr.substring(pos, pos + 1)) == 1;
        }
        return res;
    }

    public static boolean validateMinuteOfHourMask(Date d, String maskStr) {
        boolean res = true;
        if (d != null && maskStr != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(d);

            // Minutes 0 to 59 index directly, so the mask needs 60 characters.
            int pos = c.get(Calendar.MINUTE);
            res = Integer.parseInt(maskStr.substring(pos, pos + 1)) == 1;
        }
        return res;
    }

    // test method
    public static void main(String[] args) {
        System.out.println(validateHourOfDayMask(DateTools.toDate("16:00", "HH:mm"), "111111111111110001111111"));
        System.out.println(validateDayOfMonthMask(DateTools.toDate("02/09/2006", "dd/MM/yyyy"), "11000000000000000000000000000000000000000.."));
        System.out.println(validateDayOfWeekMask(DateTools.toDate("17/09/2006", "dd/MM/yyyy"), "1111111"));
        System.out.println(validateMinuteOfHourMask(DateTools.toDate("16:02", "HH:mm"), "100000000000000000000000000000000000000000000000000000000000"));
        System.out.println(validateMinuteOfHourMask(new Date(), "000000000000000000000000000000000000000000000000000000100000"));
    }

}
