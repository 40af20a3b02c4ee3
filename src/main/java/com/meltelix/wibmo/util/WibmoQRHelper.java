package com.meltelix.wibmo.util;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class WibmoQRHelper {
    private static final String TAG = "WibmoQRHelper";

    /**
     * Returns null when there is no '?'. Otherwise it returns the query parameters with
     * URL-decoded values, possibly an empty map. A later duplicate key overwrites an earlier one,
     * and a value may contain '=' because only the first one splits.
     */
    public static Map<String, String> decodePayQrCode(Context context, String payQrData) {// encoded
        String qs = null;
        int start = payQrData.indexOf("?");

        /*
         * Check if a query string is present
         */
        if (start != -1) {
            qs = payQrData.substring(start + 1);
        } else {
            return null;
        }
        Map<String, String> qrMap = new HashMap<>(5);
        String[] pairs = qs.split("&");

        for (int i = 0; i < pairs.length; i++) {
            String raw = pairs[i];
                /*
                 * For each sub-string, we extract the field and value.
                 */
                    /* If the string has length ==0, then we ignore it.
                     * Else there is some field that we have to account for.
                     */
            if (raw.trim().length() != 0) {
                int eq = raw.indexOf("=");
                    /*
                     * Again, if the '=' character is not present, then we ignore it.
                     */
                if (eq != -1) {
                    // Keys are trimmed but never decoded. Only values pass through URLDecoder, so
                    // '+' in a value becomes a space.
                    String key = raw.substring(0, eq).trim();
                    String value = raw.substring(eq + 1).trim();

                        /*
                         * Finally, put the key-data pair into our final map.
                         */

                    try {
                        qrMap.put(key, URLDecoder.decode(value, "utf-8"));
                    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                        // pair is skipped
                    }
                }
            }
        }
        return qrMap;
    }
}
