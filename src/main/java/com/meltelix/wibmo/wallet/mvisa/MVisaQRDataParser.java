/*
 * Turns scanned QR text into a CardNetworkQRData, choosing a decoder from the text's first
 * characters. A "00" prefix goes to MVisaTlvParser, which also checks tag 52, a numeric tag 54 and
 * the CRC. Any other leading "0" goes to MVisaCompactQRParser, which rejects only bad length
 * characters. Each branch copies map entries into fixed fields of one result object. Decoder
 * errors and non-numeric amount text reach the caller as unchecked exceptions.
 */
package com.meltelix.wibmo.wallet.mvisa;

import android.content.Context;

import java.util.Iterator;
import java.util.Map;

public final class MVisaQRDataParser extends MVisaQRBase {

    public static CardNetworkQRData parse(String content, Context context) {
        if (content == null) return null;

        CardNetworkQRData qrData = null;
        // The "00" test must come first, because every "00" text also starts with "0" and would
        // otherwise go to the compact decoder.
        if (content.startsWith("00")) {
            // tag-length-value format: 2-digit tag, 2-digit length, then the value
            Map<String, String> map = MVisaTlvParser.parseTlv(content, false, context);
            qrData = new CardNetworkQRData();
            qrData.transactionId = map.get("00");
            // Both branches keep the whole scanned text in checksum. initSecureFunds sends the QR
            // merchant details only when checksum is non-null.
            qrData.checksum = content;
            qrData.merchantId = map.get("02");
            qrData.purposeCode = map.get("02");
            qrData.network = map.get("04");
            qrData.version = map.get("06");
            qrData.rawPayload = map.get("08");

            qrData.merchantCity = map.get("59");
            qrData.merchantCategory = map.get("52");
            qrData.currencyCode = map.get("60");
            qrData.countryCode = map.get("61");
            qrData.postalCode = map.get("58");
            qrData.terminalId = map.get("53");
            if (map.get("54")!=null)
                qrData.latitude = Double.parseDouble(map.get("54"));
            String referenceData = map.get("62");
            String crcString = map.get("63");
            if (referenceData != null && !referenceData.trim().isEmpty()) {
                // Tag 62 is parsed as nested tag-length-value with inSubTagParsing set to true, so
                // the tag 52, amount and CRC checks are skipped for it.
                Map<String, String> mapAddDataField = MVisaTlvParser.parseTlv(referenceData, true, context);
                int typeSize = mapAddDataField.size();
                // With three or more nested fields, none of the sub-fields below are set and all
                // stay null.
                if (typeSize > 2) {
                    // more than two additional data fields: ignored
                } else {
                    qrData.additionalFields = mapAddDataField;
                    // The map keeps payload order. The first nested field gives subMerchantId (its
                    // tag) and billNumber (its value), and the second gives subMerchantName and
                    // referenceLabel. For example, "0103ABC" yields subMerchantId "01" and
                    // billNumber "ABC".
                    Iterator<String> it = mapAddDataField.keySet().iterator();
                    if (it.hasNext()) {
                        String tagKey = it.next();
                        String value = mapAddDataField.get(tagKey);
                        qrData.subMerchantId = tagKey;
                        qrData.billNumber = value;
                    }
                    if (it.hasNext()) {
                        String tagKey = it.next();
                        String label = mapAddDataField.get(tagKey);
                        qrData.subMerchantName = tagKey;
                        qrData.referenceLabel = label;
                    }
                }
            }
            qrData.referenceValue = map.get("55");
            // parseTlv does not check tags 56 and 57, so non-numeric text here throws
            // NumberFormatException out of parse.
            if (map.get("56")!=null)
                qrData.amount = Double.parseDouble(map.get("56"));
            if (map.get("57")!=null)
                qrData.tipAmount = Double.parseDouble(map.get("57"));

        } else if (content.startsWith("0")) {
            Map<String, String> map = MVisaCompactQRParser.parseFields(content);
            qrData = new CardNetworkQRData();
            // In the compact branch, transactionId and merchantName are fixed strings rather than
            // payload values, and purposeCode copies merchantId.
            qrData.transactionId = "00";
            qrData.checksum = content;
            qrData.merchantId = map.get("0");
            qrData.purposeCode = qrData.merchantId;
            qrData.merchantName = "MVISA";

            qrData.merchantCity = map.get("1");
            qrData.merchantCategory = map.get("2");
            qrData.currencyCode = map.get("3");
            qrData.postalCode = map.get("4");
            qrData.terminalId = map.get("5");
            if (map.get("6")!=null)
                qrData.latitude = Double.parseDouble(map.get("6"));
            qrData.billNumber = map.get("7");
            qrData.referenceLabel = map.get("8");
            qrData.referenceValue = map.get("9");
            if (map.get("A")!=null)
                qrData.amount = Double.parseDouble(map.get("A"));
            if (map.get("B")!=null)
                qrData.tipAmount = Double.parseDouble(map.get("B"));
        }
        // The result is null when content is null or does not start with "0".
        return qrData;
    }
}
