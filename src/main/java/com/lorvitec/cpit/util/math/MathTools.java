package com.lorvitec.cpit.util.math;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number helpers.
 */
public class MathTools {

    /**
     * Parses value into a BigDecimal with the given scale (rounding half up).
     * @throws NumberFormatException if value is not a number
     */
    public static BigDecimal toBD(String value, int scale) {
        return new BigDecimal(value.trim()).setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * @return n as a BigDecimal, null for null
     */
    public static BigDecimal toBD(Number n) {
        return n == null ? null : new BigDecimal(n.toString());
    }

    /**
     * @return true when s is an integer number, optionally signed ("12", "-3"); false for null
     */
    public static boolean isNumber(String s) {
        return s != null && s.matches("[-+]?\\d+");
    }
}
