package com.larvalabs.sidekick.util;

import java.io.IOException;

/**
 * Standard Base64 without line breaks, handed on to the platform's codec.
 */
public class Base64 {

    public static String encodeBytes(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] source) throws IOException {
        try {
            return android.util.Base64.decode(source, android.util.Base64.NO_WRAP);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad Base64 data", e);
        }
    }

}
