/*
 * Gives the rest of the app read access to the settings the preference screens save, plus the
 * entry point that opens the right screen for the platform level. Each reader builds a new
 * PrefsEditorHolder on the given context, takes the key from a string resource and returns the
 * stored value, or the matching R.bool or R.string default when nothing is stored. The keys and
 * defaults are the same ones both preference screens load and save.
 */
package com.meltelix.wibmo.setting.pref;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.prefs.PrefsEditorHolder;
import com.meltelix.wibmo.hdfc.R;

public final class AppPreferenceUtils {

	/**
	 * Example: with no stored value for this key, the result is the
	 * checkbox_automatic_message_receive_default resource; once a settings screen's onStop has
	 * copied a choice into the store, that choice is returned instead.
	 */
	public static boolean isAutoMessageReceiveEnabled(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.checkbox_automatic_message_receive_key);
		boolean defValue = context.getResources().getBoolean(R.bool.checkbox_automatic_message_receive_default);
		boolean value = appPrefs.getBoolean(key, defValue);
		return value;
	}

	public static boolean isInappOfferNotificationEnabled(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.checkbox_display_inapp_offer_notification_key);
		boolean defValue = context.getResources().getBoolean(R.bool.checkbox_display_inapp_offer_notification_default);
		boolean value = appPrefs.getBoolean(key, defValue);
		return value;
	}

	public static boolean isSaveNotificationEnabled(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.checkbox_save_notification_key);
		boolean defValue = context.getResources().getBoolean(R.bool.checkbox_save_notification_default);
		boolean value = appPrefs.getBoolean(key, defValue);
		return value;
	}

	/**
	 * Returns the stored list value, which for a ListPreference is the selected entry value, or
	 * app_pref_welcome_screen_default when none is stored.
	 */
	public static String getWelcomeScreen(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.app_pref_welcome_screen_key);
		String defValue = context.getString(R.string.app_pref_welcome_screen_default);
		String value = appPrefs.getString(key, defValue);
		return value;
	}

	public static String getHomeScreen(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.app_pref_home_screen_key);
		String defValue = context.getString(R.string.app_pref_home_screen_default);
		String value = appPrefs.getString(key, defValue);
		return value;
	}

	public static String getHomeBackAction(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.app_pref_home_back_action_key);
		String defValue = context.getString(R.string.app_pref_home_back_action_default);
		String value = appPrefs.getString(key, defValue);
		return value;
	}

	public static boolean isPreventTapjackingEnabled(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.checkbox_prevent_tapjacking_key);
		boolean defValue = context.getResources().getBoolean(R.bool.checkbox_prevent_tapjacking_default);
		boolean value = appPrefs.getBoolean(key, defValue);
		return value;
	}

	public static boolean isSyncContactsForRechargeEnabled(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.checkbox_sync_contacts_for_recharge_key);
		boolean defValue = context.getResources().getBoolean(R.bool.checkbox_sync_contacts_for_recharge_default);
		boolean value = appPrefs.getBoolean(key, defValue);
		return value;
	}

	public static boolean isScreenCapturingEnabled(Context context) {
		PrefsEditorHolder appPrefs = new PrefsEditorHolder(context);
		String key = context.getString(R.string.checkbox_enable_screen_capturing_key);
		boolean defValue = context.getResources().getBoolean(R.bool.checkbox_enable_screen_capturing_default);
		boolean value = appPrefs.getBoolean(key, defValue);
		return value;
	}

	/**
	 * Honeycomb is API 11: from 11 up AppPreferenceNewActivity opens, below it
	 * AppPreferenceOldActivity, which covers seven of the settings. It calls startActivity on the
	 * given activity.
	 */
	public static void openPreferences(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Intent myLocalIntent = new Intent(activity, AppPreferenceNewActivity.class);
            activity.startActivity(myLocalIntent);
        } else {
            Intent myLocalIntent = new Intent(activity, AppPreferenceOldActivity.class);
            activity.startActivity(myLocalIntent);
        }
    }

}
