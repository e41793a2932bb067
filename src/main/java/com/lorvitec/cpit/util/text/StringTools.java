package com.lorvitec.cpit.util.text;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * String helpers.
 */
public class StringTools {

    /**
     * Separators understood by {@link StringTools#safeSplit(String, SplitPattern)}.
     */
    public enum SplitPattern {
        SEMICOLON(";");

        private final String separator;

        SplitPattern(String separator) {
            this.separator = separator;
        }

        public String getSeparator() {
            return separator;
        }
    }

    /**
     * @return true when s is null or empty
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true when s is neither null nor empty
     */
    public static boolean notEmpty(String s) {
        return !isEmpty(s);
    }

    /**
     * @return the full stack trace of t, causes included, as printStackTrace prints it
     */
    public static String getStacktrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /**
     * Joins the String values of the elements with sep; an empty collection gives "".
     */
    public static String join(Collection<?> c, String sep) {
        return c.stream().map(String::valueOf).collect(Collectors.joining(sep));
    }

    /**
     * Splits s on the separator of p, trims the tokens and drops the empty ones; null gives an
     * empty list.
     */
    public static List<String> safeSplit(String s, SplitPattern p) {
        List<String> ret = new ArrayList<String>();
        if (s != null) {
            for (String token : s.split(Pattern.quote(p.getSeparator()))) {
                token = token.trim();
                if (token.length() > 0) {
                    ret.add(token);
                }
            }
        }
        return ret;
    }
}
