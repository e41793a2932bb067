package com.lorvitec.cpit.util;

import java.util.Properties;

/**
 * Builds Properties fit for storage in size-limited columns.
 */
public class PropertiesBuilder {

    /** The maximum length of a value returned by {@link #tokenizeProps(Properties)}. */
    public static final int MAX_VALUE_SIZE = 4000;

    /** The separator of the tokens inside a value. */
    public static final String SEPARATOR = ";";

    /**
     * Splits every value longer than {@link #MAX_VALUE_SIZE} at ';' boundaries into chunks of at
     * most that size, stored under the key with a suffix ".1", ".2", ... Shorter values are kept
     * under their own key.
     * @param p properties whose values are lists of tokens separated by ';'
     * @return a new Properties with distinct keys
     */
    public static Properties tokenizeProps(Properties p) {
        Properties ret = new Properties();
        for (String key : p.stringPropertyNames()) {
            String value = p.getProperty(key);
            if (value.length() <= MAX_VALUE_SIZE) {
                ret.setProperty(key, value);
                continue;
            }
            int part = 1;
            StringBuilder chunk = new StringBuilder();
            for (String token : value.split(SEPARATOR)) {
                if (chunk.length() > 0 && chunk.length() + SEPARATOR.length() + token.length() > MAX_VALUE_SIZE) {
                    ret.setProperty(key + "." + part++, chunk.toString());
                    chunk.setLength(0);
                }
                if (chunk.length() > 0) {
                    chunk.append(SEPARATOR);
                }
                chunk.append(token);
            }
            ret.setProperty(key + "." + part, chunk.toString());
        }
        return ret;
    }
}
