/*
 * Holds the SDK's global static state: the context, a Cloudinary client, the aggregator key and
 * secret, and the action bar colours that setTheme can override. initialise validates its inputs,
 * saves the credentials both in static fields and through KiaskData, and builds the client once.
 * getContext throws until an initialise call has succeeded.
 */
package com.telrovan.helper;

import android.content.Context;
import android.text.TextUtils;

import com.cloudinary.Cloudinary;
import com.cloudinary.android.Utils;
import com.telrovan.exceptions.KiaskException;

/**
 * Intialisation of the project for working with KIASK SDK.
 * A mandatory class for working with the library.
 */
public class KiaskIntializer {

    /**
     * ARGB colour ints read by code that draws the action bar; setTheme replaces all three
     * together.
     */
    public static int ACTIONBAR_BACKGROUND_COLOR = 0xBFFFFFFF;
    public static int ACTIONBAR_TITLE_COLOR = 0xFF000000;
    public static int ACTIONBAR_SUBTITLE_COLOR = 0xFFE0E0E0;

    public static Cloudinary mCloudinary;
    public static String mApiKey;
    public static String mApiSecret;
    public static Context mContext;

    private static KiaskIntializer mKiaskInitializer;

    /**
     * validate runs on every call, so a later call overwrites and re-saves the key and secret, but
     * the context and Cloudinary client are set only on the first call.
     */
    public static KiaskIntializer initialise(Context context, String apiKey, String apiSecret) {
        validate(context, apiKey, apiSecret);
        if (mKiaskInitializer == null) {
            mKiaskInitializer = new KiaskIntializer();
            mContext = context;
            // Cloudinary settings are read from the app context, so they come from the app's own
            // configuration rather than from the arguments.
            mCloudinary = new Cloudinary(Utils.cloudinaryUrlFromContext(mContext));
        }

        return mKiaskInitializer;
    }

    private static void validate(Context context, String apiKey, String apiSecret) {
        if (context == null)
            throw new KiaskException("SDK context not initialized");

        if (TextUtils.isEmpty(apiKey))
            throw new KiaskException("Aggregator_Key cannot be empty or null");

        if (TextUtils.isEmpty(apiSecret))
            throw new KiaskException("Aggregator_Secret cannot be empty or null");
        // Stored only after all three checks pass, so a throwing call leaves the earlier values
        // unchanged.
        mApiKey = apiKey;
        mApiSecret = apiSecret;
        KiaskData.getInstance(context).setAggregatorKey(apiKey);
        KiaskData.getInstance(context).setAggregatorSecret(apiSecret);
    }

    public static void setTheme(int headerColor, int headerTitleColor, int headerSubTitleColor) {
        ACTIONBAR_BACKGROUND_COLOR = headerColor;
        ACTIONBAR_TITLE_COLOR = headerTitleColor;
        ACTIONBAR_SUBTITLE_COLOR = headerSubTitleColor;
    }

    public static Context getContext() {
        if (mContext == null)
            throw new KiaskException("Unable to get SDK context");
        return mContext;
    }
}
