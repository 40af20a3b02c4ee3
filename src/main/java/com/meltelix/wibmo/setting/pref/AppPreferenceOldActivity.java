/*
 * Provides the settings screen below Honeycomb through PreferenceActivity, with the same two-store
 * scheme as AppPreferenceFragment but for seven settings only. onCreate applies the theme,
 * inflates the screen and, for a logged-in user, resolves the widgets and may hide the home screen
 * option. onStart copies the store's values into the widgets. onStop copies the seven keys from
 * the default preferences into the store, then removes them from the default preferences. The
 * action bar home item closes the screen.
 */
package com.meltelix.wibmo.setting.pref;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.prefs.PrefsEditorHolder;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.Iterator;
import java.util.Map;

/**
 * addPreferencesFromResource and findPreference on PreferenceActivity are deprecated from API 11
 * on; this screen is only opened below that level.
 */
@SuppressWarnings("deprecation")
public class AppPreferenceOldActivity extends PreferenceActivity {

    /**
     * Working copy in the default shared preferences, which the widgets fill while the screen is
     * open; null when no user was logged in.
     */
    private SharedPreferences defaultPrefs;
    /**
     * The lasting store read in onStart and written in onStop; AppPreferenceUtils reads the same
     * keys from it.
     */
    private SharedPreferences appPrefs;

    /**
     * Only these seven settings are loaded from and copied back to the store by this activity.
     */
    private ListPreference welcomeScreenPref;
    private ListPreference homeBackActionPref;
    private ListPreference homeScreenPref;
    private CheckBoxPreference playSoundPref;
    private CheckBoxPreference confirmLogoutPref;
    private CheckBoxPreference usageStatsPref;
    private CheckBoxPreference autoMessageReceivePref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.applyActivityTheme(this);
        addPreferencesFromResource(R.xml.app_pref);

        if (!UserSession.isLoggedIn()) {
        	// The logged-out path leaves both stores and all widget fields null.
        	UiUtils.goToLogin(this);
        } else {
        	this.defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            this.appPrefs = new PrefsEditorHolder(this);
            this.welcomeScreenPref = (ListPreference) findPreference (getString(R.string.app_pref_welcome_screen_key));
            this.homeBackActionPref = (ListPreference) findPreference (getString(R.string.app_pref_home_back_action_key));
            this.homeScreenPref = (ListPreference) findPreference (getString(R.string.app_pref_home_screen_key));
            this.playSoundPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_play_sound_for_txn_completion_key));
            this.confirmLogoutPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_confirm_logout_key));
            this.usageStatsPref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_usage_stats_tracking_key));
            this.autoMessageReceivePref = (CheckBoxPreference) findPreference(getString(R.string.checkbox_automatic_message_receive_key));

            WibmoProgram program = UserSession.getProgramById(UserSession.getProgramIdValue());
	        // The home screen option stays only when the theme id is exactly "HDFC"; a null id or
	        // any other value, including "hdfc", removes it.
	        if (program.getThemeId() == null || !program.getThemeId().equals("HDFC")) {
	       		getPreferenceScreen().removePreference(homeScreenPref);
	        }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // Finishing leads to onStop, so values edited on the screen are copied to the store on the
        // way out.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only keys present in the store are visited, so settings never saved keep their inflated
        // widget values; keys outside the seven handled here are skipped.
        Map<String, ?> map = appPrefs.getAll();
        Iterator iter = map.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            if (key != null) {
                if (key.equals(getString(R.string.app_pref_welcome_screen_key))) {
                    // Fallbacks are the R.string and R.bool defaults, the same pairs
                    // AppPreferenceUtils uses when the store has no value.
                    String defValue = appPrefs.getString(key, getString(R.string.app_pref_welcome_screen_default));
                    welcomeScreenPref.setValue(defValue);
                } else if (key.equals(getString(R.string.app_pref_home_back_action_key))) {
                    String defValue = appPrefs.getString(key, getString(R.string.app_pref_home_back_action_default));
                    homeBackActionPref.setValue(defValue);
                } else if (key.equals(getString(R.string.app_pref_home_screen_key))) {
                    String defValue = appPrefs.getString(key, getString(R.string.app_pref_home_screen_default));
                    homeScreenPref.setValue(defValue);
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
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Each of the seven keys found in the default preferences goes into the store through one
        // editor; the contains guard keeps a key the widgets never wrote from overwriting the
        // stored value with a fallback.
        Editor edit = defaultPrefs.edit();
        Editor appPrefsEditor = appPrefs.edit();
        String key = getString(R.string.app_pref_welcome_screen_key);
        if (defaultPrefs.contains(key)) {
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
            boolean value = defaultPrefs.getBoolean(key, true);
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
            // Analytics opt-out is the inverse of the checkbox: unchecked gives value false, so
            // setAppOptOut(true). It is reapplied on each stop in which the key is present.
            GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
            ga.setAppOptOut(!value);
            appPrefsEditor.putBoolean(key, value);
        }
        key = getString(R.string.checkbox_automatic_message_receive_key);
        if (defaultPrefs.contains(key)) {
            boolean value = defaultPrefs.getBoolean(key, true);
            appPrefsEditor.putBoolean(key, value);
        }
        edit.commit();
        // The store is committed before the removal below, so the copied values already exist when
        // the originals are deleted.
        appPrefsEditor.commit();

        // A fresh editor, since the earlier one was already committed; it removes all seven keys
        // in one commit, leaving the store as the only copy until the next onStart.
        edit = defaultPrefs.edit();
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
        edit.commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
