package com.meltelix.wibmo.setting;

import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SIM verification status in settings: the SIM of the phone whose number the server trusts shows as verified. */
@RunWith(RobolectricTestRunner.class)
public class SimIndicatorTest {
    private TelephonyManager phone;

    @After
    public void logout() {
        if (phone != null) shadowOf(phone).setSubscriberId(null); // the device info outlives the test: no SIM for the next ones
        SettingsHost.logout();
    }

    @Test
    public void trustedSimIsShownVerified() throws Exception {
        SettingsHost.login();
        // a SIM in the phone, as the telephony service the app's device info reads reports it
        java.lang.reflect.Field telephony = DeviceInfo2.class.getDeclaredField("telephonyManager");
        telephony.setAccessible(true);
        DeviceInfo2.getDeviceInfo(RuntimeEnvironment.getApplication());
        phone = (TelephonyManager) telephony.get(null);
        shadowOf(phone).setSubscriberId("404450000000001");
        final SimVerificationIndicatorActivity screen = Robolectric.buildActivity(SimVerificationIndicatorActivity.class).setup().get();
        final String verified = screen.getString(R.string.label_sim_is_verified);
        SettingsHost.await("the SIM status, now " + ((TextView) screen.findViewById(R.id.device_verification_text)).getText(), () -> verified.equals(((TextView) screen.findViewById(R.id.device_verification_text)).getText().toString()));
    }
}
