package com.lorvitec.cpit.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;
import java.util.Properties;

/**
 * Properties helpers.
 */
public class PropertiesTools {

    /**
     * @return a new Properties with only the keys of props that start with prefix, the prefix
     *         stripped; e.g. "uploader.sftp.host" with prefix "uploader.sftp." becomes "host"
     */
    public static Properties removePrefix(Properties props, String prefix) {
        Properties ret = new Properties();
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                ret.setProperty(key.substring(prefix.length()), props.getProperty(key));
            }
        }
        return ret;
    }

    /**
     * Serialises p in the Properties text format and encodes it as Base64.
     * @see #fromBase64String(String)
     */
    public static String toBase64String(Properties p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            p.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    /**
     * Decodes a text written by {@link #toBase64String(Properties)}; line breaks are ignored.
     * @return the Properties, empty for null or empty text
     */
    public static Properties fromBase64String(String s) {
        Properties p = new Properties();
        if (s != null && s.length() > 0) {
            try {
                p.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(s)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return p;
    }
}
