package com.meltelix.wibmo.core;

/**
 * Utility class for Luhn validation.
 */
public final class LuhnValidator {
    /**
     * Validates input string against Luhn algorithm for a credit card numbers.
     *
     * @param number Number to be validated.
     * @return true if number is valid.
     */
    public static boolean isValidLuhn(String number) {
        // A non-digit character throws NumberFormatException. An empty string gives a sum of 0 and
        // returns true.
        int sum = 0;
        boolean alternate = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int n = Integer.parseInt(number.substring(i, i + 1));
            if (alternate) {
                n *= 2;
                if (n > 9) {
                    // Gives the digit sum of a doubled digit, for example 8×2=16 becomes 6+1=7.
                    n = (n % 10) + 1;
                }
            }
            sum += n;
            alternate = !alternate;
        }
        return ((sum % 10 == 0) ? true : false);
    }
}
