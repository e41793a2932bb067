package com.lorvitec.scheduler.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** A run is allowed only when the day of month, day of week, hour and minute all have '1' in their masks. */
public class MaskValidatorTest {

    /** A mask of length characters with '1' only at the given indexes. */
    private static String mask(int length, int... ones) {
        char[] m = new char[length];
        Arrays.fill(m, '0');
        for (int i : ones) {
            m[i] = '1';
        }
        return new String(m);
    }

    @Test
    void masksAcceptAndReject() {
        // Sunday 31 December 2006, 23:59: the last index of every mask.
        Date d = new GregorianCalendar(2006, Calendar.DECEMBER, 31, 23, 59).getTime();
        String dom = mask(31, 30), dow = mask(7, 0), hour = mask(24, 23), minute = mask(60, 59);

        assertTrue(MaskValidator.validateTemporalMasks(d, dom, dow, hour, minute));
        assertTrue(MaskValidator.validateTemporalMasks(d, null, null, null, null));
        assertFalse(MaskValidator.validateTemporalMasks(d, mask(31, 29), dow, hour, minute));
        assertFalse(MaskValidator.validateTemporalMasks(d, dom, mask(7, 6), hour, minute));
        assertFalse(MaskValidator.validateTemporalMasks(d, dom, dow, mask(24, 22), minute));
        assertFalse(MaskValidator.validateTemporalMasks(d, dom, dow, hour, mask(60, 58)));
    }
}
