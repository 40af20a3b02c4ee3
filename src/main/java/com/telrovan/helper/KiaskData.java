/*
 * Persists SDK session state in one private SharedPreferences file: login flag, tokens, user id,
 * aggregator credentials, registration type, first-launch and pending-update flags, and a UserData
 * object serialised to JSON through GsonHelper. Callers reach it through getInstance, which holds
 * on to whatever Context it was first given. Each accessor reopens the preferences file by name
 * instead of caching it. Most setters commit synchronously, while setProfileDetail applies
 * asynchronously. clearSavedData resets the session but leaves the aggregator credentials and app
 * id in place.
 */
package com.telrovan.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrovan.models.UserData;

public class KiaskData {
    /**
     * Values stored by setRegisterAs; getRegisteredAs returns 0 when nothing is stored, which
     * matches neither of them.
     */
    public static final int REGISTER_AS_UNIDENTIFIED = 1;
    public static final int REGISTER_AS_IDENTIFIED = 2;
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_APP_ID = "appId";
    /**
     * Holds the value passed to setDeviceToken, while KEY_ACCESS_TOKEN holds the one passed to
     * setToken.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REGISTER_AS = "register_as";
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_USER_DATA = "user_data";
    private static final String KEY_AGGREGATOR_KEY = "aggregator_key";
    private static final String KEY_AGGREGATOR_SECRET = "aggregator_secret";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_REQUEST_UPDATE = "request_update";
    /**
     * Every accessor opens this same file name, so all instances share one store.
     */
    private static String PREFS_FILE_NAME = "kiask_user_data_prefs";
    private static KiaskData mInstance = null;
    private Context mContext;

    /**
     * The constructor is public, so instances can also be made outside getInstance; they still
     * read and write the same preferences file.
     */
    public KiaskData(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Synchronised lazy singleton; after the first call the Context argument is ignored, and the
     * first one is kept for the life of the process.
     */
    public static final synchronized KiaskData getInstance(Context mContext) {
        if (mInstance == null) {
            mInstance = new KiaskData(mContext);
        }
        return mInstance;
    }

    public void requestProfilePendingUpdate(boolean requestUpdate) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_REQUEST_UPDATE, requestUpdate);
        // commit writes to disk on the calling thread; its boolean success result is discarded.
        editor.commit();
    }

    public boolean getRequestPendingUpdate() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_REQUEST_UPDATE, false);
    }

    public void setUserId(String id) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_USER_ID, id);
        editor.commit();
    }

    public String getUserId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Returns "" rather than null when no id has been stored; the other string getters follow
        // the same rule.
        return prefs.getString(KEY_USER_ID, "");
    }

    public void setLoginStatus(boolean status) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_IS_LOGGED_IN, status);
        editor.commit();
    }

    public boolean getLoginStatus() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    /**
     * Read-modify-write on the stored JSON: it loads the saved user or starts a new one, changes
     * only username and saves the whole object back, so other saved fields are kept.
     */
    public void setUserName(String userName) {
        UserData mUser = getUserData();
        if (mUser == null)
            mUser = new UserData();
        mUser.username = userName;
        setProfileDetail(mUser);
    }

    public void setAggregatorKey(String key) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AGGREGATOR_KEY, key);
        editor.commit();
    }

    public String getAggregatorKey() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_AGGREGATOR_KEY, "");
    }

    public void setAggregatorSecret(String secret) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_AGGREGATOR_SECRET, secret);
        editor.commit();
    }

    public String getAggregatorSecret() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_AGGREGATOR_SECRET, "");
    }

    public void setProfileDetail(UserData user) {
        String userInJson = GsonHelper.toJson(user);
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(KEY_USER_DATA, userInJson);
        // apply updates the in-memory copy at once and writes to disk in the background, so
        // getUserData in the same process sees the new value right away.
        editor.apply();
    }

    public UserData getUserData() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        String userStr = sp.getString(KEY_USER_DATA, "");
        // Passes "" when nothing is stored; setUserName treats a null result as no saved user.
        return (UserData) GsonHelper.getGson(userStr, UserData.class);
    }

    public void setRegisterAs(int type) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(KEY_REGISTER_AS, type);
        editor.commit();
    }

    public int getRegisteredAs() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(KEY_REGISTER_AS, 0);
    }

    public void setFirstLaunch(boolean firstLaunch) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_FIRST_LAUNCH, firstLaunch);
        editor.commit();
    }

    public boolean getFirstLaunch() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so a launch counts as first until false is stored; clearSavedData
        // removes the key, so it reads true again afterwards.
        return prefs.getBoolean(KEY_FIRST_LAUNCH, true);
    }

    public void setToken(String token) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACCESS_TOKEN, token);
        editor.commit();
    }

    public String getToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_ACCESS_TOKEN, "");
    }

    /**
     * Removes eight session keys. KEY_APP_ID, KEY_AGGREGATOR_KEY and KEY_AGGREGATOR_SECRET are not
     * removed, so the credentials saved by KiaskIntializer survive a logout.
     */
    public void clearSavedData() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_ACCESS_TOKEN);
        editor.remove(KEY_FIRST_LAUNCH);
        editor.remove(KEY_IS_LOGGED_IN);
        editor.remove(KEY_REGISTER_AS);
        editor.remove(KEY_USER_DATA);
        editor.remove(KEY_USER_ID);
        editor.remove(KEY_REQUEST_UPDATE);
        editor.commit();
    }

    public void setDeviceToken(String deviceToken) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_TOKEN, deviceToken);
        editor.commit();
    }

    public String getDeviceToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_TOKEN, "");
    }

    /**
     * The argument is named token but is stored under the app id key.
     */
    public void setAppId(String token) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_APP_ID, token);
        editor.commit();
    }

    public String getAppId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(KEY_APP_ID, "");
    }
}
