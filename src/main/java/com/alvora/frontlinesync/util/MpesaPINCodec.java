/*
 * Turns an int into a Base64 string and back. encode adds a fixed constant, writes the sum as
 * decimal text and Base64-encodes its bytes. decode reverses each step. For any int whose sum with
 * the constant doesn't overflow, decode(encode(n)) returns n.
 */
package com.alvora.frontlinesync.util;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class MpesaPINCodec {
    private static final int ADDED_HASH_SALT = 38900;
    private static final String SIMPLE_CLASS_NAME = MpesaPINCodec.class.getSimpleName();
    private static final Logger log = Logger.getLogger(MpesaPINCodec.class);

    /**
     * If the decoded text isn't an integer, the error is logged and the result is 0 minus the
     * constant, a negative number, rather than an exception.
     */
    public static int decode(String encoded) {
        byte[] decodedBytes = Base64.decodeBase64(encoded.getBytes());
        String encodedWithSaltValue = new String(decodedBytes);
        int encodedWithSaltInt = 0;
        try {
            encodedWithSaltInt = Integer.parseInt(encodedWithSaltValue);
        } catch (NumberFormatException nfe) {
            log.error("failed to parse decoded mpesa pin to a string");
        }
        return encodedWithSaltInt - ADDED_HASH_SALT;
    }

    public static String encode(int valueToEncode) {
        // The sum wraps silently if valueToEncode is close to Integer.MAX_VALUE.
        int encodedValue = valueToEncode + ADDED_HASH_SALT;
        String encodedString = encodedValue + "";
        byte[] encodedBytes = Base64.encodeBase64(encodedString.getBytes());
        return new String(encodedBytes);
    }
}
