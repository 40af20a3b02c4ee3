package com.meltelix.wibmo.core.android.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.meltelix.wibmo.core.SimProofStore;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.ActivityVerifyNewPhone;
import com.meltelix.wibmo.core.android.service.BackgroundService;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** A phone with a SIM the app holds no proof for: after the login, the user proves the number by an SMS the phone sends. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PhoneVerificationTest {
    private TelephonyManager phone;

    @After
    public void signOut() {
        if (phone != null) shadowOf(phone).setSubscriberId(null); // no SIM for later tests
        SimProofStore.clearCache();
        new LoginTest().signOut();
    }

    /** Logs in on a phone holding an unproven SIM and opens the verification screen the login leads to. */
    private ActivityVerifyNewPhone loginWithNewSim() throws Exception {
        stubs.wallet.WalletServer.start();
        Application app = LoginTest.savedUser();
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        java.lang.reflect.Field telephony = DeviceInfo2.class.getDeclaredField("telephonyManager");
        telephony.setAccessible(true);
        DeviceInfo2.getDeviceInfo(app);
        phone = (TelephonyManager) telephony.get(null);
        shadowOf(phone).setSubscriberId("404450000000077");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(Duration.ofMinutes(3));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.l_passwordEditText)).setText("1234");
        login.findViewById(R.id.login_button).performClick();
        Intent verify = LoginTest.nextStarted(30);
        assertNotNull("login went nowhere: " + LoginTest.shownMessage(), verify);
        assertEquals(ActivityVerifyNewPhone.class.getName(), verify.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityVerifyNewPhone.class, verify).setup().get();
    }

    /** The number must be chosen and the SMS come from it; the SMS the phone then sends reaches the bank and the home opens. */
    @Test
    public void theNumberIsProvedByTheSmsThePhoneSends() throws Exception {
        ActivityVerifyNewPhone screen = loginWithNewSim();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams before = sms.getLastSentTextMessageParams(); // the SMS manager outlives a test
        ((CheckBox) screen.findViewById(R.id.check_personal_device)).setChecked(true);
        com.meltelix.wibmo.setting.SettingsHost.phone(screen, "verify-phone");
        screen.findViewById(R.id.main_btnContinue).performClick();
        awaitToast(screen.getString(R.string.label_pls_select_num));
        assertTrue("an SMS went out with no number chosen", sms.getLastSentTextMessageParams() == before);

        // the SMS reaches the bank from a number of another account: refused
        ((Spinner) screen.findViewById(R.id.myNumberSpinner)).setSelection(1);
        screen.findViewById(R.id.main_btnContinue).performClick();
        ShadowSmsManager.TextSmsParams sent = awaitSms(sms, before);
        assertTrue(sent.getText().startsWith(screen.getString(R.string.sms_keyword_phone_verification) + " "));
        stubs.wallet.WalletServer.receiveSms("9123456780", sent.getText());
        for (int i = 0; i < 200 && screen.findViewById(R.id.sv_main_screen).getVisibility() != android.view.View.VISIBLE; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        awaitToast(screen.getString(R.string.error_phone_verification_failed_other));
        assertNull(SimProofStore.getInstance(screen));

        // again, and the SMS gateway hands the text, from the user's number, to the bank
        ((Spinner) screen.findViewById(R.id.myNumberSpinner)).setSelection(1);
        screen.findViewById(R.id.main_btnContinue).performClick();
        sent = awaitSms(sms, sent);
        assertTrue(stubs.wallet.WalletServer.receiveSms("9876543210", sent.getText()));

        Intent home = LoginTest.nextStarted(20);
        assertNotNull("verified phone went nowhere: " + LoginTest.shownMessage(), home);
        assertEquals(UserSession.getThemeActivityClass(screen).getName(), home.getComponent().getClassName());
        assertNotNull("no SIM proof kept", SimProofStore.getInstance(screen));
    }

    /** The user aborts the wait after the SMS went out: the app moves on and a background service follows the check. */
    @Test
    public void anAbortedCheckGoesOnInTheBackground() throws Exception {
        ActivityVerifyNewPhone screen = loginWithNewSim();
        ((CheckBox) screen.findViewById(R.id.check_personal_device)).setChecked(true);
        ((Spinner) screen.findViewById(R.id.myNumberSpinner)).setSelection(1);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextSmsParams before = sms.getLastSentTextMessageParams(); // the SMS manager outlives a test
        screen.findViewById(R.id.main_btnContinue).performClick();
        ShadowSmsManager.TextSmsParams sent = awaitSms(sms, before);
        String checkInBackground = screen.getString(R.string.label_lets_login_check_bg);
        android.widget.Button abort = screen.findViewById(R.id.abort_button);
        for (int i = 0; i < 40 && !checkInBackground.contentEquals(abort.getText()); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        abort.performClick();

        Intent home = LoginTest.nextStarted(10);
        assertNotNull("the abort went nowhere: " + LoginTest.shownMessage(), home);
        assertEquals(UserSession.getThemeActivityClass(screen).getName(), home.getComponent().getClassName());
        Intent work = shadowOf(screen.getApplication()).getNextStartedService();
        while (work != null && !"CheckPVCStatus".equals(work.getDataString())) work = shadowOf(screen.getApplication()).getNextStartedService();
        assertNotNull("no background check", work);
        assertEquals(BackgroundService.class.getName(), work.getComponent().getClassName());

        Robolectric.buildService(BackgroundService.class, work).create().startCommand(0, 1);
        assertTrue(stubs.wallet.WalletServer.receiveSms("9876543210", sent.getText()));
        NotificationManager notices = screen.getSystemService(NotificationManager.class);
        String result = null;
        for (int i = 0; i < 600 && (result == null || result.startsWith("Checking")); i++) {
            Notification n = shadowOf(notices).getNotification("checkPVCStatus", 1);
            result = n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals("Congratulation! Your phone validation is now complete!", result);
        assertNotNull("no SIM proof kept", SimProofStore.getInstance(screen));
    }

    /** The SMS the phone sent after the one given. */
    static ShadowSmsManager.TextSmsParams awaitSms(ShadowSmsManager sms, ShadowSmsManager.TextSmsParams before) throws Exception {
        for (int i = 0; i < 100 && sms.getLastSentTextMessageParams() == before; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue("no SMS sent: " + LoginTest.shownMessage(), sms.getLastSentTextMessageParams() != before);
        return sms.getLastSentTextMessageParams();
    }

    /** The app shows its toasts from its own UI thread: wait for the one expected. */
    static void awaitToast(String text) throws Exception {
        for (int i = 0; i < 40 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) Thread.sleep(50);
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }
}
