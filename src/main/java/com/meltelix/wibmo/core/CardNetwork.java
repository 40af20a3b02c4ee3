/*
 * Maps the first six digits of a card number to a network resource key for Visa, RuPay or
 * Mastercard. It returns null when the input is null, shorter than six characters, or matches no
 * range.
 */
package com.meltelix.wibmo.core;

public final class CardNetwork {
    /**
     * Get BIN range specific information about which card type and network.
     * example, rupay, visa, mastercard.
     */
    public static String getCardType(String cardNumber) {
        // A prefix that is not digits makes Integer.parseInt throw NumberFormatException.
        if ((cardNumber == null) || (cardNumber.length() < 6)) {
            return null;
        }
        if (cardNumber.length() > 6) {
            // Only the first 6 digits are considered.
            cardNumber = cardNumber.substring(0, 6);
        }
        String cardType = null;
        if (cardNumber.startsWith("4")) {
        	cardType = "w.ds.pt.card_visa";
        } else {
            boolean found = false;

            // orders are important.
            int tmp = Integer.parseInt(cardNumber.substring(0, 3));
            // RuPay ranges are tested before the Mastercard 50–69 check. For example, 508500 gives
            // prefix 508, then 5085, which falls in 5085–5089, so it is RuPay and not Mastercard.
            if (tmp >= 606 && tmp < 609) {
                tmp = Integer.parseInt(cardNumber);
                if ((tmp >= 606985 && tmp <= 607984) ||
                    (tmp >= 608001 && tmp <= 608500)) {
                    found = true;
                }
            } else {
                // A 606–608 prefix that misses both six-digit ranges skips these checks. For
                // example, 606000 falls through to the two-digit test and becomes Mastercard.
                tmp = Integer.parseInt(cardNumber.substring(0, 4));

                if ((tmp >= 5085) && (tmp <= 5089)) {
                    found = true;
                } else {
                    tmp = Integer.parseInt(cardNumber.substring(0, 5));

                    if ((tmp >= 65215) && (tmp < 65315)) {
                        found = true;
                    }
                }
            }
            if (found) {
                cardType = "w.ds.pt.card_rupay";
            } else {
                tmp = Integer.parseInt(cardNumber.substring(0, 2));
                if ((tmp >= 50 && tmp <= 69)) {
                	cardType = "w.ds.pt.card_mastercard";
                } else {
                    // Prefixes 2221–2720 are Mastercard too. Anything else leaves cardType null.
                    tmp = Integer.parseInt(cardNumber.substring(0, 4));
                    if ((tmp >= 2221 && tmp <= 2720)) {
                    	cardType = "w.ds.pt.card_mastercard";
                    }
                }
            }
        }
        return cardType;
    }
    
}
