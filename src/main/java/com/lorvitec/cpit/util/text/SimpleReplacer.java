package com.lorvitec.cpit.util.text;

import com.lorvitec.cpit.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${NAME} macros in a text. A value is taken from the Settings, then from the Java
 * system properties, then from the environment; a macro without a value is left untouched.
 */
public class SimpleReplacer {

    private static final Pattern MACRO = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * @param text the text holding the macros, may be null
     * @return the text with every known macro replaced by its value; null for null
     */
    public String replace(String text) {
        if (text == null || !text.contains("${")) {
            return text;
        }
        Matcher m = MACRO.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = getValue(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * @return the value of the macro name, or null when none is defined
     */
    protected String getValue(String name) {
        String value = Settings.getInstance().getProperty(name);
        if (value == null) {
            value = System.getProperty(name);
        }
        if (value == null) {
            value = System.getenv(name);
        }
        return value;
    }
}
