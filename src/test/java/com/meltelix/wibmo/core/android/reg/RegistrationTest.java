package com.meltelix.wibmo.core.android.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.login.LoginTest;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.BuildConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class RegistrationTest {
    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    public static Intent nextStarted(int seconds) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) return next;
            Thread.sleep(100);
        }
        return null;
    }

    public static WibmoProgram program() throws Exception {
        stubs.wallet.WalletServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3)); // a phone on for a while
        LoginTest.newUser();
        return UserSession.getProgramById(BuildConfig.PROGRAM_ID);
    }

    /** An SMS-DELIVER PDU from `from` with a GSM 7-bit text, as the radio hands it to the app. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0); // no SMSC
        b.write(0x04); // SMS-DELIVER
        b.write(from.length());
        b.write(0x81); // national number
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) b.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        b.write(0); // protocol
        b.write(0); // GSM 7-bit
        b.write(new byte[] {0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00}, 0, 7); // time stamp
        b.write(text.length());
        int acc = 0, bits = 0;
        for (char c : text.toCharArray()) { // ASCII letters, digits and punctuation are GSM 7-bit as they are
            acc |= (c & 0x7f) << bits;
            bits += 7;
            while (bits >= 8) { b.write(acc & 0xff); acc >>>= 8; bits -= 8; }
        }
        if (bits > 0) b.write(acc & 0xff);
        return b.toByteArray();
    }

    public static void receiveSms(String from, String text) {
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[] {pdu(from, text)});
        sms.putExtra("format", "3gpp");
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A new mobile number registers in three steps; the code the bank texts fills the last step by
     * itself (IncomingSmsReceiver), and the new user can then log in with the chosen PIN.
     */
    @Test
    public void aNewUserRegistersAndLogsIn() throws Exception {
        WibmoProgram program = program();
        String mobile = "70" + String.format("%08d", System.nanoTime() % 100000000L);

        RegisterPreActivity pre = Robolectric.buildActivity(RegisterPreActivity.class,
                new Intent().putExtra("WibmoProgram", program)).setup().get();
        ((EditText) pre.findViewById(R.id.mobile_edit)).setText(mobile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the field's label floats up
        com.meltelix.wibmo.setting.SettingsHost.phone(pre, "reg-pre");
        pre.findViewById(R.id.main_btnSubmit).performClick();
        Intent c1Intent = nextStarted(20);
        assertEquals(RegisterC1Activity.class.getName(), c1Intent.getComponent().getClassName());

        RegisterC1Activity c1 = Robolectric.buildActivity(RegisterC1Activity.class, c1Intent).setup().get();
        ((EditText) c1.findViewById(R.id.main_name_edit)).setText("Ravi Kumar");
        ((EditText) c1.findViewById(R.id.main_email_edit)).setText("ravi@example.com");
        ((EditText) c1.findViewById(R.id.main_mobile_edit)).setText(mobile);
        c1.findViewById(R.id.main_dob_edit).setTag(new Date(86400000L * 365 * 20)); // as the date picker leaves it
        ((Spinner) c1.findViewById(R.id.secretQuestionSpinner)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) c1.findViewById(R.id.main_secret_question_aedit)).setText("blue");
        ((EditText) c1.findViewById(R.id.main_pwd_edit)).setText("2468");
        ((EditText) c1.findViewById(R.id.main_pwd_edit_2)).setText("2468");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the labels of the fields just filled float up
        com.meltelix.wibmo.setting.SettingsHost.phone(c1, "reg-c1");
        c1.findViewById(R.id.main_btnReg).performClick();
        Intent c2Intent = nextStarted(20);
        assertNotNull("step 1 went nowhere: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), c2Intent);
        assertEquals(RegisterC2Activity.class.getName(), c2Intent.getComponent().getClassName());

        RegisterC2Activity c2 = Robolectric.buildActivity(RegisterC2Activity.class, c2Intent).setup().get();
        String code = stubs.wallet.WalletServer.lastCode(mobile);
        receiveSms("5676767", "Your One Time Password (OTP) is " + code + ". Do not share it.");
        assertEquals(code, ((EditText) c2.findViewById(R.id.main_mbOtp_edit)).getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(c2, "reg-c2");
        c2.findViewById(R.id.main_btnReg).performClick();
        Intent done = nextStarted(20);
        assertNotNull("step 2 went nowhere", done);
        assertEquals(RegisterDoneActivity.class.getName(), done.getComponent().getClassName());
        com.meltelix.wibmo.setting.SettingsHost.phone(Robolectric.buildActivity(RegisterDoneActivity.class, done).setup().get(), "reg-done");

        UserSession.switchUser(RuntimeEnvironment.getApplication(), mobile);
        assertTrue(WibmoApi.loginWithPassword(RuntimeEnvironment.getApplication(), "2468", program.getProgramId()));
    }

    /** A typed day 00 is taken as the 1st, as the field then shows, not as the last day of the month before. */
    @Test
    public void aTypedDayZeroIsTakenAsTheFirst() throws Exception {
        RegisterC1Activity c1 = Robolectric.buildActivity(RegisterC1Activity.class,
                new Intent().putExtra("WibmoProgram", program())).setup().get();
        EditText dob = c1.findViewById(R.id.main_dob_edit);
        dob.setText("00051990");
        assertEquals("01/05/1990", dob.getText().toString());
        assertEquals(new java.text.SimpleDateFormat("ddMMyyyy").parse("01051990"), dob.getTag());
    }
}
