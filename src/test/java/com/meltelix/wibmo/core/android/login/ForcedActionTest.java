package com.meltelix.wibmo.core.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.ImpMsgActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.ChangePasswordActivity;
import com.prefs.PrefsEditorHolder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** A login the bank answers with a forced action leads to that action's screen before the home. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ForcedActionTest {
    @After
    public void signOut() {
        new LoginTest().signOut();
    }

    /** Logs the user in on the login screen and returns the screen the login starts. */
    private static Intent login(String mobile, String pin) throws Exception {
        stubs.wallet.WalletServer.stop(); // from the seed, whatever an earlier test changed
        stubs.wallet.WalletServer.start();
        shadowOf(LoginTest.newUser()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        PrefsEditorHolder.editor().putString("USER_NAME", mobile).commit();
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.l_passwordEditText)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
        Intent next = LoginTest.nextStarted(30);
        assertNotNull("login went nowhere: " + LoginTest.shownMessage(), next);
        return next;
    }

    /** A forced PIN change: the new PIN set, the login goes on to the home. */
    @Test
    public void aForcedPinChangeComesBeforeTheHome() throws Exception {
        Intent next = login("9700000015", "1111");
        assertEquals(ChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        ((EditText) screen.findViewById(R.id.main_pwd_edit)).setText("1111");
        ((EditText) screen.findViewById(R.id.main_newpwd_edit)).setText("1212");
        ((EditText) screen.findViewById(R.id.main_newpwd_edit2)).setText("1212");
        com.meltelix.wibmo.setting.SettingsHost.phone(screen, "forced-pin-change");
        screen.findViewById(R.id.main_btnSave).performClick();
        Intent home = LoginTest.nextStarted(20);
        assertNotNull("the changed PIN went nowhere: " + LoginTest.shownMessage(), home);
        assertEquals(UserSession.getThemeActivityClass(screen).getName(), home.getComponent().getClassName());
        assertEquals(0L, UserSession.getForceAction());
    }

    /** Any other forced action shows the bank's message; closing it logs out. */
    @Test
    public void anotherForcedActionShowsTheBanksMessage() throws Exception {
        Intent next = login("9700000031", "2222");
        assertEquals(ImpMsgActivity.class.getName(), next.getComponent().getClassName());
        ImpMsgActivity screen = Robolectric.buildActivity(ImpMsgActivity.class, next).setup().get();
        assertEquals("Your KYC is due: please visit your branch", ((TextView) screen.findViewById(R.id.fl_main_msg)).getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(screen, "forced-message");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_close));
        assertNotNull("closing went nowhere", LoginTest.nextStarted(30)); // the logout's server call ends in the background, then the welcome screen opens
        assertFalse(UserSession.isLoggedIn());
    }
}
