package com.meltelix.wibmo.core.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.ActivityVerifyNewDevice;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.prefs.PrefsEditorHolder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LoginTest {
    @BeforeClass
    public static void server() {
        stubs.wallet.WalletServer.start();
    }

    /** Signs out, so later tests in this process start logged out. */
    @After
    public void signOut() {
        UserSession.clearSession();
        new PrefsEditorHolder(RuntimeEnvironment.getApplication());
        PrefsEditorHolder.editor().remove("USER_NAME").commit();
        newPhone();
    }

    /** DeviceInfo2 keeps what it read of the phone: forget it, as on another phone. */
    static void newPhone() {
        setStatic(DeviceInfo2.class, "instance", null);
        setStatic(DeviceInfo2.class, "simAndDeviceData", null);
    }

    static void setStatic(Class<?> c, String field, Object value) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Intent nextStarted(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    /** The seed user of the wallet stand-in, as the first login leaves it saved. */
    public static Application savedUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.ACCESS_FINE_LOCATION);
        new PrefsEditorHolder(app);
        PrefsEditorHolder.editor().putString("USER_NAME", "9876543210").commit();
        return newUser();
    }

    /** The app on a phone in India with the bank's program list, and the program and theme MainActivity's routing resolves. */
    public static Application newUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UserSession.setCountryCode(app, "IN");
        ServiceApiClient.initialize(app);
        WibmoApi.refreshProgramList(app);
        WibmoProgram program = UserSession.getProgramById(BankLogoHelper.resolveProgramId(app));
        ThemeHelper.applyTheme(program != null ? program.getThemeId() : "HDFC");
        return app;
    }

    /** The seed user logged in through the login screen's own calls, with the bank account resolved. */
    public static Application loggedIn() throws Exception {
        stubs.wallet.WalletServer.start();
        Application app = savedUser();
        if (!WibmoApi.loginWithPassword(app, "1234", BankLogoHelper.resolveProgramId(app))) throw new AssertionError("login refused");
        UserSession.resolveBankAccount(app);
        return app;
    }

    /** The text of the latest alert or toast, to tell why a step stopped. */
    static String shownMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.support.v7.app.AlertDialog) {
            android.widget.TextView t = d.findViewById(android.R.id.message);
            if (t != null) return "alert: " + t.getText();
        }
        return "toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void emptyAndWrongPinAreRefusedAndTheRightPinLogsIn() throws Exception {
        savedUser();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull("login screen left at once", nextStarted(3));
        EditText pin = login.findViewById(R.id.l_passwordEditText);

        login.findViewById(R.id.login_button).performClick();
        assertNotNull("empty PIN not refused", ShadowDialog.getLatestDialog());
        ShadowDialog.reset();

        pin.setText("9999");
        login.findViewById(R.id.login_button).performClick();
        assertNull("wrong PIN logged in", nextStarted(10));
        assertNull(UserSession.getUserId());

        pin.setText("1234");
        com.meltelix.wibmo.setting.SettingsHost.phone(login, "login");
        login.findViewById(R.id.login_button).performClick();
        Intent next = nextStarted(30);
        assertNotNull("right PIN went nowhere: " + shownMessage(), next);
        assertNotNull(UserSession.getUserId());
        assertEquals(UserSession.getThemeActivityClass(login).getName(), next.getComponent().getClassName());
    }

    /** The code the bank texted to the seed user since `before`, or null after 5 s. */
    static String texted(String before) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String code = stubs.wallet.WalletServer.lastCode("9876543210");
            if (code != null && !code.equals(before)) return code;
            Thread.sleep(50);
        }
        return null;
    }

    /** A mobile number of ten digits is taken, anything else refused; the login screen follows. */
    @Test
    public void firstLoginTakesAMobileNumberToTheLoginScreen() throws Exception {
        savedUser();
        PrefsEditorHolder.editor().remove("USER_NAME").commit();
        FirstLoginActivity first = Robolectric.buildActivity(FirstLoginActivity.class).setup().get();
        EditText user = first.findViewById(R.id.fl_text_username);
        user.setText("98765");
        first.findViewById(R.id.fl_btnLogin).performClick();
        assertNotNull("short number not refused", ShadowDialog.getLatestDialog());
        assertNull(nextStarted(1));

        user.setText("98765 43210");
        com.meltelix.wibmo.setting.SettingsHost.phone(first, "first-login");
        first.findViewById(R.id.fl_btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(3).getComponent().getClassName());
        assertEquals("9876543210", UserSession.getUserName(first));
    }

    /** The right PIN on a phone the user never used asks for the code the bank texts; with it the home opens. */
    @Test
    public void aNewDeviceIsVerifiedWithTheTextedCode() throws Exception {
        Application app = savedUser();
        WibmoApi.loginWithPassword(app, "1234", com.meltelix.wibmo.main.BuildConfig.PROGRAM_ID); // this phone is known
        UserSession.clearSession();
        // the app installed on another phone, where the user has typed the mobile number
        newPhone();
        shadowOf(app.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("356938035643809");
        PrefsEditorHolder.editor().clear().commit();
        savedUser();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.l_passwordEditText)).setText("1234");
        login.findViewById(R.id.login_button).performClick();
        Intent verify = nextStarted(30);
        assertNotNull("login went nowhere: " + shownMessage(), verify);
        assertEquals(ActivityVerifyNewDevice.class.getName(), verify.getComponent().getClassName());
        assertFalse(UserSession.isLoggedIn());

        shadowOf(app).grantPermissions(android.Manifest.permission.READ_SMS, android.Manifest.permission.RECEIVE_SMS);
        String before = stubs.wallet.WalletServer.lastCode("9876543210");
        ActivityVerifyNewDevice device = Robolectric.buildActivity(ActivityVerifyNewDevice.class, verify).setup().get();
        String code = texted(before);
        if (code == null) { // no SIM to ask with at once: the user asks for the code
            device.findViewById(R.id.main_resendsms_button).performClick();
            org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            code = texted(before);
        }
        assertNotNull("no code texted: " + shownMessage() + " / " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), code);
        ((EditText) device.findViewById(R.id.main_mbOtp_edit)).setText(code);
        ((android.widget.CheckBox) device.findViewById(R.id.check_device_trust)).setChecked(true);
        com.meltelix.wibmo.setting.SettingsHost.phone(device, "verify-device");
        device.findViewById(R.id.main_btnLogin).performClick();
        Intent home = nextStarted(30);
        assertNotNull("verified device went nowhere: " + shownMessage(), home);
        assertEquals(UserSession.getThemeActivityClass(device).getName(), home.getComponent().getClassName());
        assertTrue(UserSession.isLoggedIn());
    }
}
