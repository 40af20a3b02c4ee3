package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.wibmo.core.DeviceProof;
import com.meltelix.wibmo.core.SimProofStore;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** SIM verification from settings: the SMS the app sends from this phone makes the server trust its number and the status turns verified; from a number not of the account it fails. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SimIndicatorTest {
    private TelephonyManager phone;

    @After
    public void logout() {
        if (phone != null) shadowOf(phone).setSubscriberId(null); // the device info outlives the test: no SIM for the next ones
        SimProofStore.clearCache(); // nor the proofs the verification stored
        DeviceProof.clearCachedKeys();
        SettingsHost.logout();
    }

    private SimVerificationIndicatorActivity screen;
    private TextView status;
    private ShadowActivity.IntentForResult started;
    private VerifySimActivity verify;
    private ShadowSmsManager.TextSmsParams sms;

    @Test
    public void simIsVerifiedByTheSmsItSends() throws Exception {
        sendVerificationSms();
        assertTrue(WalletServer.receiveSms(SettingsHost.MOBILE, sms.getText()));
        SettingsHost.await("the verification result", verify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());

        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, null);
        final String verified = screen.getString(R.string.label_sim_is_verified);
        SettingsHost.await("the SIM status, now " + status.getText(), () -> verified.equals(status.getText().toString()));
        assertEquals(SettingsHost.MOBILE, UserSession.getCurrentTrustedPhone());
        // the next login on this phone names it trusted as well
        com.meltelix.wibmo.core.WibmoApi.loginWithPassword(RuntimeEnvironment.getApplication(), SettingsHost.PIN, SettingsHost.PROGRAM);
        assertEquals(SettingsHost.MOBILE, UserSession.getCurrentTrustedPhone());
    }

    @Test
    public void smsFromANumberNotOfTheAccountFailsTheVerification() throws Exception {
        sendVerificationSms();
        WalletServer.receiveSms("9000000001", sms.getText()); // the SIM in the phone is someone else's
        SettingsHost.await("the verification result", verify::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
        final String failed = verify.getString(R.string.label_ph_verification_failed);
        SettingsHost.await("the failure toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));

        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        SettingsHost.await("the SIM status, now " + status.getText(), () -> status.getText().toString().equals(screen.getString(R.string.label_sim_not_verified)));
        assertNull(UserSession.getCurrentTrustedPhone());
    }

    /** From the settings' SIM status, the user verifies this phone's SIM as their number: the app texts its proof to the bank. */
    private void sendVerificationSms() throws Exception {
        SettingsHost.login();
        // a SIM in the phone, as the telephony service the app's device info reads reports it
        java.lang.reflect.Field telephony = DeviceInfo2.class.getDeclaredField("telephonyManager");
        telephony.setAccessible(true);
        DeviceInfo2.getDeviceInfo(RuntimeEnvironment.getApplication());
        phone = (TelephonyManager) telephony.get(null);
        shadowOf(phone).setSubscriberId("404450000000001");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        assertNull(UserSession.getCurrentTrustedPhone()); // this phone's SIM has not been verified yet

        screen = Robolectric.buildActivity(SimVerificationIndicatorActivity.class).setup().get();
        status = screen.findViewById(R.id.device_verification_text);
        final String notVerified = screen.getString(R.string.label_sim_not_verified);
        SettingsHost.await("the SIM status, now " + status.getText(), () -> notVerified.equals(status.getText().toString()));
        screen.findViewById(R.id.verify_button).performClick();
        SettingsHost.phone(screen, "sim-indicator");
        started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(VerifySimActivity.class.getName(), started.intent.getComponent().getClassName());

        // this is my device, the SIM of my number: continue
        final ShadowSmsManager manager = shadowOf(SmsManager.getDefault());
        manager.clearLastSentTextMessageParams(); // the phone's SMS manager outlives the test
        verify = Robolectric.buildActivity(VerifySimActivity.class, started.intent).setup().get();
        ((CheckBox) verify.findViewById(R.id.check_personal_device)).setChecked(true);
        ((Spinner) verify.findViewById(R.id.myNumberSpinner)).setSelection(1);
        assertEquals(SettingsHost.MOBILE, ((Spinner) verify.findViewById(R.id.myNumberSpinner)).getSelectedItem());
        SettingsHost.phone(verify, "verify-sim");
        verify.findViewById(R.id.main_btnContinue).performClick();

        // the SMS gateway carries the text the app sent to the bank's number
        SettingsHost.await("the verification SMS", () -> manager.getLastSentTextMessageParams() != null);
        sms = manager.getLastSentTextMessageParams();
        assertEquals(UserSession.getSimValidationPhoneNumbers().split(",")[0], sms.getDestinationAddress());
    }
}
