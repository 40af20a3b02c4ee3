package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceNewActivity;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.setting.pref.WalletUserPrefActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app preferences opened from the wallet's menu; a changed setting is what the app then reads. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PreferencesTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void preferenceChangedOnTheScreenIsTheOneTheAppReads() throws Exception {
        SettingsHost.login();
        WalletUserPrefActivity entry = Robolectric.buildActivity(WalletUserPrefActivity.class).setup().get();
        assertTrue(entry.isFinishing());
        Intent started = SettingsHost.nextStarted(entry);
        assertEquals(AppPreferenceNewActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<AppPreferenceNewActivity> screen = Robolectric.buildActivity(AppPreferenceNewActivity.class, started).setup();
        PreferenceFragment prefs = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.app_preference_fragment);
        CheckBoxPreference autoRead = (CheckBoxPreference) prefs.findPreference(screen.get().getString(R.string.checkbox_automatic_message_receive_key));
        boolean before = AppPreferenceUtils.isAutoMessageReceiveEnabled(screen.get());
        SettingsHost.phone(screen.get(), "preferences");
        autoRead.setChecked(!before);
        screen.pause().stop(); // the screen stores its settings when it goes away
        assertEquals(!before, AppPreferenceUtils.isAutoMessageReceiveEnabled(screen.get()));
    }
}
