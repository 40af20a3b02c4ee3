/*
 * Static helpers for the networking layer. They hold the endpoint paths used by the API interface,
 * check email syntax, format epoch-millisecond and ISO-UTC timestamps for display, compute hex MD5
 * digests and classify a colour as light or dark. Each date method builds its own SimpleDateFormat
 * on each call, so the methods keep no shared state.
 */
package com.telrovan.helper;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Patterns;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class APIHelper {
    /**
     * Paths have no leading slash, so Retrofit resolves them relative to the base URL it is given.
     */
    public static final String REGISTRATION = "createUser/anonymousRegistration";
    public static final String LOGIN = "api/login";
    public static final String FETCH_PROFILE = "api/fetchProfile";
    public static final String UPDATE_PROFILE = "api/updateProfile";
    public static final String SEARCH_ONLINE = "api/searchBusiness";
    public static final String CHARGE = "api/initWibmoCharge";
    public static final String RATE_BUSINESS = "api/rateBusiness";

    public final static boolean isValidEmail(CharSequence target) {
        // TextUtils.isEmpty is true for both null and "", so the matcher never receives null.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static String getCurrentTimeStamp(long mTimeStamp) {
        String dateString = "";
        Date mDate = new Date(mTimeStamp);
        // Uses the device's default locale and time zone, so month names and the AM/PM marker
        // follow the device settings.
        SimpleDateFormat dateFm = new SimpleDateFormat("MMM dd, yy hh:mm:ss:SSS aa", Locale.getDefault());
        dateString = dateFm.format(mDate);

        return dateString;
    }

    public static String getMessageTimestamp(long mTimeStamp) {
        String dateString = "";
        Date mDate = new Date(mTimeStamp);
        SimpleDateFormat dateFm = new SimpleDateFormat("hh.mm aa, EEE", Locale.getDefault());
        dateString = dateFm.format(mDate);

        return dateString;
    }

    public static String getDealTimestamp(String mTimeStamp) {
        String dateString = "";
        try {
            Date d = null;
            // The literal 'Z' is matched as text, so only UTC strings without a fractional part
            // parse; the time zone is set to UTC explicitly to match.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                d = dateFormatter.parse(mTimeStamp);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (android.net.ParseException e) {
                e.printStackTrace();
            }

            SimpleDateFormat dateFm = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            // Reformats in the device's time zone, so the displayed day can differ from the UTC
            // day near midnight.
            dateFm.setTimeZone(TimeZone.getDefault());
            // If parsing failed or the input was null, d is still null here; format then throws,
            // the outer catch swallows it and the method returns "".
            dateString = dateFm.format(d);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return dateString;
    }

    public static String generateMd5(String input) {
        String hash = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Characters outside US-ASCII encode as a single '?' byte, so the byte count always
            // equals input.length() and the whole input is hashed.
            digest.update(input.getBytes(Charset.forName("US-ASCII")), 0, input.length());
            byte[] magnitude = digest.digest();
            // Signum 1 makes the 16 digest bytes a non-negative number, so no minus sign appears.
            BigInteger bi = new BigInteger(1, magnitude);
            // The width is 16 << 1 = 32, and zero-padding keeps leading zero nibbles that
            // BigInteger would otherwise drop.
            hash = String.format("%0" + (magnitude.length << 1) + "x", bi);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return hash;
    }

    public static boolean isColorDark(int color) {
        // Weighted luminance scaled to 0..1 and inverted. Pure white gives 1 - 255/255 = 0, which
        // is light. Pure red gives 1 - 0.299 = 0.701, which is dark.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        if (darkness < 0.5) {
            return false; // It's a light color
        } else {
            return true; // It's a dark color
        }
    }
}
