/*
 * Shows the app settings screen as a preference fragment but keeps the lasting values in a
 * separate store (appPrefs, a PrefsEditorHolder) instead of in the default shared preferences,
 * where the screen's widgets keep theirs. onCreate inflates the screen, sends a logged-out user to
 * login, and otherwise resolves the widgets and hides the ones that must not appear. Each onStart
 * pushes the stored values into the widgets. Each onStop copies whatever the widgets left in the
 * default preferences back into the store, then deletes those keys from the default preferences.
 * AppPreferenceUtils reads the same keys, with the same resource defaults, from the store.
 */
package com.meltelix.wibmo.setting.pref;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.prefs.PrefsEditorHolder;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Iterator;
import java.util.Map;

/**
 * Marks the class for API 11, the level where PreferenceFragment first exists;
 * AppPreferenceUtils.openPreferences picks AppPreferenceNewActivity only on Honeycomb (API 11) and
 * later, and the PreferenceActivity screen below that.
 */
@TargetApi(11)
public class AppPreferenceFragment extends PreferenceFragment {

    /**
     * Working copy: the activity's default shared preferences, which onStop drains of every known
     * setting key; stays null when onCreate found no logged-in user.
     */
    private SharedPreferences defaultPrefs;
    /**
     * The lasting store that onStart reads from and migrateToAppPrefs writes to; also left null
     * when no user was logged in.
     */
    private SharedPreferences appPrefs;

    /**
     * One handle per setting key, looked up in onCreate; the home screen and launcher entries stay
     * referenced here after they are taken off the screen, so loadPreferenceValues can still call
     * them.
     */
    private ListPreference welcomeScreenPref;
    private ListPreference homeBackActionPref;
    private ListPreference homeScreenPref;
    private CheckBoxPreference playSoundPref;
    private CheckBoxPreference confirmLogoutPref;
    private CheckBoxPreference usageStatsPref;
    private CheckBoxPreference autoMessageReceivePref;
    private CheckBoxPreference displayOfferNotificationPref;
    private CheckBoxPreference displayInappOfferPref;
    private CheckBoxPreference saveNotificationPref;
    private CheckBoxPreference preventTapjackingPref;
    private CheckBoxPreference syncContactsPref;
    private CheckBoxPreference enableLauncherPref;
    private CheckBoxPreference enableScreenCapturingPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The hierarchy must be inflated before any findPreference call below; it is added ahead
        // of the login check, so even a logged-out user gets an inflated screen while being sent
        // to login.
        addPreferencesFromResource(R.xml.app_pref);

        if (!UserSession.isLoggedIn()) {
        	// This branch leaves both stores and every widget field null.
        	UiUtils.goToLogin(this.getActivity());
        } else {
        	this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            this.appPrefs = new PrefsEditorHolder(getActivity());
            
            // Keys come from string resources shared with the XML screen and AppPreferenceUtils;
            // findPreference returns null for a key the XML lacks, and the cast throws if the XML
            // uses another preference type for it.
            this.welcomeScreenPref = (ListPreference) findPreference (getString(R.string.app_pref_welcome_screen_key));
            this.homeScreenPref = (ListPreference) findPreference (getString(R.string.app_pref_home_screen_key));
            this.homeBackActionPref = (ListPreference) findPreference (getString(R.string.app_pref_home_back_action_key));
            this.playSoundPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_play_sound_for_txn_completion_key));
            this.confirmLogoutPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_confirm_logout_key));
            this.usageStatsPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_usage_stats_tracking_key));
            this.autoMessageReceivePref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_automatic_message_receive_key));

            this.displayOfferNotificationPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_display_offer_notification_key));
            this.displayInappOfferPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_display_inapp_offer_notification_key));
            this.saveNotificationPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_save_notification_key));
            this.preventTapjackingPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_prevent_tapjacking_key));
            this.syncContactsPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_sync_contacts_for_recharge_key));
            this.enableLauncherPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_enable_launcher_for_recharge_key));
            this.enableScreenCapturingPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_enable_screen_capturing_key));

            //Display the home screen preference only for HDFC
            WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());
            // The option stays only when the current program exists and its theme id equals "HDFC"
            // exactly; a missing program, a null theme id or a differently cased id such as "hdfc"
            // all remove it.
            if (program == null ||
            	program.getThemeId() == null ||
            	!program.getThemeId().equals("HDFC"))
            {
            	// Removal only hides the entry; the field still holds the object.
            	getPreferenceScreen().removePreference(homeScreenPref);
            }
            
            //The launcher option is never shown
            getPreferenceScreen().removePreference(enableLauncherPref);
        }
    }

    /**
     * Walks every entry of the given store and, for each key matching one of the fourteen setting
     * keys, pushes the stored value into the matching widget. Settings with no entry in the store
     * are never visited, so their widgets keep what they held after inflation; entries under other
     * keys are ignored. Called from onStart with appPrefs, after onCreate has filled the widget
     * fields.
     */
    private synchronized void loadPreferenceValues(SharedPreferences prefs) {
        Map<String, ?> map = prefs.getAll();
        Iterator iter = map.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            // The if chain tests keys in order and stops at the first match; the guard keeps a
            // null key from reaching equals.
            if (key != null) {
                if (key.equals(getString(R.string.app_pref_welcome_screen_key))) {
                	// String settings fall back to their R.string defaults and boolean ones to
                	// their R.bool defaults, the same pairs AppPreferenceUtils uses.
                	String defValue = appPrefs.getString(key, getString(R.string.app_pref_welcome_screen_default));
                	
                	welcomeScreenPref.setValue(defValue);
                } else if (key.equals(getString(R.string.app_pref_home_screen_key))) {
                	String defValue = appPrefs.getString(key, getString(R.string.app_pref_home_screen_default));
                	
                	homeScreenPref.setValue(defValue);
                } else if (key.equals(getString(R.string.app_pref_home_back_action_key))) {
                	String defValue = appPrefs.getString(key, getString(R.string.app_pref_home_back_action_default));
                	
                	homeBackActionPref.setValue(defValue);
                } else if (key.equals(getString(R.string.checkbox_play_sound_for_txn_completion_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_play_sound_for_txn_completion_default));
                	
                	playSoundPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_confirm_logout_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_confirm_logout_default));
                    
                    confirmLogoutPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_usage_stats_tracking_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_usage_stats_tracking_default));
                    
                	usageStatsPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_automatic_message_receive_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_automatic_message_receive_default));
                    
                	autoMessageReceivePref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_display_offer_notification_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_display_offer_notification_default));
                    
                    displayOfferNotificationPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_display_inapp_offer_notification_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_display_inapp_offer_notification_default));
                    
                    displayInappOfferPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_save_notification_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_save_notification_default));
                    
                    saveNotificationPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_prevent_tapjacking_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_prevent_tapjacking_default));
                    
                    preventTapjackingPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_sync_contacts_for_recharge_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_sync_contacts_for_recharge_default));
                    
                    syncContactsPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_enable_launcher_for_recharge_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_enable_launcher_for_recharge_default));
                    
                    enableLauncherPref.setChecked(defValue);
                } else if (key.equals(getString(R.string.checkbox_enable_screen_capturing_key))) {
                	boolean defValue = appPrefs.getBoolean(key, getResources().getBoolean(R.bool.checkbox_enable_screen_capturing_default));
                    
                    enableScreenCapturingPref.setChecked(defValue);
                }
            }
        }
    }

    /**
     * Copies each of the fourteen setting keys that the default preferences hold into the store
     * through one editor, so all changes land in one commit. The contains guard protects stored
     * values: a key the widgets never wrote is skipped instead of being overwritten with a
     * fallback. Example: unchecking confirm logout leaves false in the default preferences; this
     * copies false into the store, clearDefaultPrefs drops the original, and the next onStart
     * shows false again from the store.
     */
    private synchronized void migrateToAppPrefs() {
        Editor edit = defaultPrefs.edit();
        Editor appPrefsEditor = appPrefs.edit();

        String key = getString(R.string.app_pref_welcome_screen_key);
        if (defaultPrefs.contains(key)) {
            // Because contains was checked just before, the null fallback here and the true/false
            // fallbacks below are not what gets copied for a present key.
            String value = defaultPrefs.getString(key, null);
            appPrefsEditor.putString(key, value);
        }

        key = getString(R.string.app_pref_home_back_action_key);
        if (defaultPrefs.contains(key)) {
            String value = defaultPrefs.getString(key, null);
            appPrefsEditor.putString(key, value);
        }

        key = getString(R.string.app_pref_home_screen_key);
        if (defaultPrefs.contains(key)) {
            String value = defaultPrefs.getString(key, null);
            appPrefsEditor.putString(key, value);
        }

        key = getString(R.string.checkbox_play_sound_for_txn_completion_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, false);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_confirm_logout_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_usage_stats_tracking_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            // Analytics opt-out follows the checkbox inversely: an unchecked box gives value false
            // and setAppOptOut(true). It is reapplied on every stop in which the key is present,
            // not only when the box changed.
            GoogleAnalytics ga = GoogleAnalytics.getInstance(getActivity());
            ga.setAppOptOut(!value);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_automatic_message_receive_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_display_offer_notification_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_display_inapp_offer_notification_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_save_notification_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_prevent_tapjacking_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_sync_contacts_for_recharge_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_enable_launcher_for_recharge_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, false);
            appPrefsEditor.putBoolean(key, value);
        }

        key = getString(R.string.checkbox_enable_screen_capturing_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, false);
            appPrefsEditor.putBoolean(key, value);
        }

        edit.commit();
        // commit writes synchronously, so the store holds the copied values before
        // clearDefaultPrefs deletes the originals.
        appPrefsEditor.commit();
    }

    /**
     * Removes all fourteen setting keys from the default preferences in one commit, whether
     * present or not, leaving the store as the only copy between visits. It must run after
     * migrateToAppPrefs, or edits made on the screen are lost.
     */
    private synchronized void clearDefaultPrefs() {
        Editor edit = defaultPrefs.edit();
        String key;
        key = getString(R.string.app_pref_welcome_screen_key);
        edit.remove(key);

        key = getString(R.string.app_pref_home_back_action_key);
        edit.remove(key);

        key = getString(R.string.app_pref_home_screen_key);
        edit.remove(key);

        key = getString(R.string.checkbox_play_sound_for_txn_completion_key);
        edit.remove(key);

        key = getString(R.string.checkbox_confirm_logout_key);
        edit.remove(key);

        key = getString(R.string.checkbox_usage_stats_tracking_key);
        edit.remove(key);

        key = getString(R.string.checkbox_automatic_message_receive_key);
        edit.remove(key);

        key = getString(R.string.checkbox_display_offer_notification_key);
        edit.remove(key);

        key = getString(R.string.checkbox_display_inapp_offer_notification_key);
        edit.remove(key);

        key = getString(R.string.checkbox_save_notification_key);
        edit.remove(key);

        key = getString(R.string.checkbox_prevent_tapjacking_key);
        edit.remove(key);

        key = getString(R.string.checkbox_sync_contacts_for_recharge_key);
        edit.remove(key);

        key = getString(R.string.checkbox_enable_launcher_for_recharge_key);
        edit.remove(key);

        key = getString(R.string.checkbox_enable_screen_capturing_key);
        edit.remove(key);

        edit.commit();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, not only the first, so coming back to the screen shows the stored
        // values again after the last onStop moved them out of the default preferences.
        loadPreferenceValues(this.appPrefs);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Copy first, clear second; the reverse order would delete the edits before they reach the
        // store.
        migrateToAppPrefs();
        clearDefaultPrefs();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
