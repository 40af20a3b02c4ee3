package com.meltelix.wibmo.wallet.mvisa;

import android.content.Context;

import com.meltelix.wibmo.hdfc.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MVisaTlvParser extends MVisaQRBase {


    /**
     * Reads a two-digit tag and a two-digit decimal length, then the value: "000201" gives
     * {00=01}. A final empty field is dropped. A non-digit length throws NumberFormatException.
     * The top level also requires a four-character tag 52, a numeric tag 54 if present, and a
     * matching tag 63 CRC when enable_crc_check is true.
     */
    public static Map<String, String> parseTlv(String parentFieldString, boolean inSubTagParsing, Context context) {
        Map<String, String> map = new LinkedHashMap<String, String>(10);
        parentFieldString = parentFieldString.trim();
        int start = 0;
        int length = parentFieldString.length();
        while (start + 4 < length) {
            String tag = parentFieldString.substring(start, start+2);
            String sLength = parentFieldString.substring(start+2, start+4);
            int size = Integer.parseInt(sLength);
            String value = parentFieldString.substring(start + 4, start + 4 + size);
            start += 2 + 2 + size;
            map.put(tag, value);
        }
        if (!inSubTagParsing) {
            if (!map.containsKey("52"))
                throw new IllegalArgumentException("MCC is missing");
            if (map.get("52").length() != 4)
                throw new IllegalArgumentException("bad MCC");
            String sAmount = map.get("54");
            if (sAmount != null && !sAmount.isEmpty()) {
                try {
                    Double.parseDouble(sAmount);
                } catch (Exception e) {
                    throw new IllegalArgumentException("bad amount");
                }
            }
            // The CRC (tag 63, four hex digits) is the last field.
            String forCrcString = parentFieldString.substring(0, length - 8);  // data part of CRC
            String by4DigitExtract = parentFieldString.substring(0, length - 4);   // data including the CRC tag and length
            if (!matchesCrc(map.get("63"), forCrcString, by4DigitExtract) && context.getResources().getBoolean(R.bool.enable_crc_check))
                throw new IllegalArgumentException("bad CRC");
        }
        return map;
    }

    /**
     * A match counts if either CRC, as four hex digits, equals the stored value, ignoring case: one is computed
     * over the data including the tag-63 header, the other over the data before it.
     */
    private static boolean matchesCrc(String crc, String by6Str, String by4DigitExtract) {
        String crcVal1 = String.format("%04X", Crc.checksum(by4DigitExtract.getBytes()));
        String crcVal2 = String.format("%04X", Crc.checksum(by6Str.getBytes()));
        if (crcVal1.equalsIgnoreCase(crc) || crcVal2.equalsIgnoreCase(crc)) {
            return true;
        }
        return false;
    }
}
