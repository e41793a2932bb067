package com.lorvitec.cpit.util.text;

import java.util.StringJoiner;

/**
 * Collects strings and joins them with a separator, without leading or trailing separator.
 */
public class SeparatedStringBuffer {

    private final StringJoiner joiner;

    public SeparatedStringBuffer(String separator) {
        joiner = new StringJoiner(separator);
    }

    /**
     * Adds s as the next item.
     */
    public SeparatedStringBuffer append(String s) {
        joiner.add(s);
        return this;
    }

    /**
     * @return the items joined by the separator
     */
    @Override
    public String toString() {
        return joiner.toString();
    }
}
