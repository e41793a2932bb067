package com.lorvitec.cpit.util.crypto;

import java.util.Base64;

/**
 * Encoding helpers.
 */
public class CryptoUtils {

    /**
     * Base64 text of data.
     * @param data the bytes to encode
     * @param chunked true to break the text into MIME lines of 76 characters
     * @return the Base64 text
     */
    public static String toBase64(byte[] data, boolean chunked) {
        return chunked ? Base64.getMimeEncoder().encodeToString(data) : Base64.getEncoder().encodeToString(data);
    }
}
