/*
 * Splits a compact QR payload into tag/value pairs. Each field is a one-character tag, then one
 * length character decoded by parseInt, then that many value characters. The returned map keeps
 * the fields in payload order.
 */
package com.meltelix.wibmo.wallet.mvisa;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MVisaCompactQRParser extends MVisaQRBase {


    // compact format: 1-char tag, 1-char length (see parseInt), then the value
    public static Map<String, String> parseFields(String compactQRString) {
        Map<String, String> map = new LinkedHashMap<String, String>(10);
        int start = 0;
        int length = compactQRString.length();
        // The loop runs only while a tag and a length character both remain, so a single trailing
        // character is skipped. Example: "03ABC12NY" gives tag 0 with length 3 and value "ABC",
        // then tag 1 with length 2 and value "NY", ending at 9.
        while (start + 2 <= length) {
            String tag = compactQRString.substring(start, start + 1);
            int size = MVisaCompactQRParser.parseInt(compactQRString.substring(start + 1, start + 2).charAt(0));
            // A length that runs past the end makes substring throw
            // StringIndexOutOfBoundsException.
            String value = compactQRString.substring(start + 2, start + 2 + size);
            start += 1 + 1 + size;
            // A repeated tag overwrites the earlier value but keeps the first entry's place in the
            // order.
            map.put(tag, value);
        }

        return map;
    }

    // decodes a length character: 0-9, A-Z, then the listed symbols
    public static int parseInt(char ch) {
        int val = 0;
        if (ch >= '0' && ch <= '9') {
            val = ch - '0';
        } else if (ch >= 'A' && ch <= 'Z') {
            // Letters map to 10 through 35; for example 'C' is 67 + 10 - 65 = 12.
            val = (ch + 10) - 'A';
        } else {
            if (ch == ' ') {
                val = 36;
            } else if (ch == '$') {
                val = 37;
            } else if (ch == '%') {
                val = 38;
            } else if (ch == '*') {
                val = 39;
            } else if (ch == '+') {
                val = 40;
            } else if (ch == '-') {
                val = 41;
            } else if (ch == '.') {
                val = 42;
            } else if (ch == '/') {
                val = 43;
            } else if (ch == ':') {
                val = 44;
            }
            // Zero here means no symbol matched, so the input is rejected. The character '0'
            // returns 0 from the digit branch and never reaches this check.
            if (val == 0) {
                throw new IllegalArgumentException("bad input passed [" + ch + "]");
            }
        }
        return val;
    }
}
