package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SettingsHubTest {
    @Before
    public void setUp() throws Exception {
        SettingsHost.login();
    }

    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void hubShowsTheAccountAndOpensChangePassword() throws Exception {
        assertTrue(UserSession.isLoggedIn());
        SettingActivity hub = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((TextView) hub.findViewById(R.id.balance_acnum_value)).getText().toString().contains("X")); // the account number, masked
        SettingsHost.phone(hub, "settings"); // every entry shows at phone size (the column scrolls)
        hub.findViewById(R.id.button_changepassword).performClick();
        assertEquals(ChangePasswordActivity.class.getName(), SettingsHost.nextStarted(hub).getComponent().getClassName());
    }
}
