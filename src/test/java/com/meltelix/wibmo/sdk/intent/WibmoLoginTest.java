package com.meltelix.wibmo.sdk.intent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.exmodules.billpay.RechargeAmountActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Bill pay asks a logged-out user to sign in and gets RESULT_OK back to go on paying. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WibmoLoginTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void pinSignsInAndAnswersTheCaller() throws Exception {
        Context ctx = SettingsHost.login();
        SettingsHost.logout(); // the session has ended; the user name stays on the phone
        // as RechargeAmountActivity starts it for result (24673)
        ActivityController<WibmoLogin> controller = Robolectric.buildActivity(WibmoLogin.class, new Intent(ctx, WibmoLogin.class));
        shadowOf(controller.get()).setCallingActivity(new ComponentName(ctx, RechargeAmountActivity.class));
        final WibmoLogin login = controller.setup().get();

        ((TextView) login.findViewById(R.id.main_pwd_edit)).setText(SettingsHost.PIN);
        SettingsHost.phone(login, "sdk-login");
        login.findViewById(R.id.approve_textbutton).performClick();
        SettingsHost.await("the login's answer", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(UserSession.isLoggedIn());
    }
}
