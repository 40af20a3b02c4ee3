package com.meltelix.wibmo.util;

/**
 * Base64 (RFC 4648, with padding, no line breaks) over byte and char arrays.
 */
public final class Base64 {
    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return java.util.Base64.getEncoder().encode(data);
    }

    /** Whitespace is ignored. Throws IllegalArgumentException on invalid input. */
    public static byte[] decode(char[] data) {
        return java.util.Base64.getMimeDecoder().decode(new String(data));
    }
}
