package com.meltelix.wibmo.core.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.ActivityVerifyNewDevice;
import com.meltelix.wibmo.core.android.login.LoginTest;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
    @After
    public void logout() {
        UserSession.clearSession();
    }

    /** An SMS-DELIVER PDU from a numeric sender, the body in UCS-2, as the radio hands it on. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no SMSC
        out.write(0x04); // SMS-DELIVER
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        out.write(0); // PID
        out.write(0x08); // UCS-2
        out.write(new byte[]{0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00}, 0, 7);
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    /** While the device verification waits, a texted code is read into its field; other texts are not. */
    @Test
    public void anIncomingOtpSmsFillsTheWaitingCode() throws Exception {
        stubs.wallet.WalletServer.start();
        Application app = LoginTest.savedUser();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
        ActivityVerifyNewDevice screen = Robolectric.buildActivity(ActivityVerifyNewDevice.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        EditText code = screen.findViewById(R.id.main_mbOtp_edit);
        code.setText("");

        Intent chat = new Intent("android.provider.Telephony.SMS_RECEIVED");
        chat.putExtra("pdus", new Object[]{pdu("9812345678", "See you at 482913 Main Street")});
        app.sendBroadcast(chat);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an SMS without a code was read", "", code.getText().toString());

        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{pdu("5676766", "482913 is your One Time Password (OTP) to verify this device")});
        app.sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("482913", code.getText().toString());
    }

    /** Two SMS sent from one screen, then the screen lets go of its report receivers: none is left behind. */
    @Test
    public void unregisteringAfterTwoSmsLeavesNoReportReceiver() {
        Application app = RuntimeEnvironment.getApplication();
        SmsUtil.sendSms(app, "5676766", "first", true);
        SmsUtil.sendSms(app, "5676766", "second", true);
        SmsUtil.unregisterSmsReceivers(app);
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(SmsUtil.sentAction)));
    }
}
