package com.meltelix.wibmo.core.android.reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InviteTest {
    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    /** A new user asks for an invitation; the code the bank texts opens registration for that program. */
    @Test
    public void anInvitationCodeOpensRegistration() throws Exception {
        WibmoProgram program = RegistrationTest.program();
        String mobile = "71" + String.format("%08d", System.nanoTime() % 100000000L);
        Intent withProgram = new Intent().putExtra("WibmoProgram", program);

        ReqInviteActivity req = Robolectric.buildActivity(ReqInviteActivity.class, withProgram).setup().get();
        ((EditText) req.findViewById(R.id.main_name_edit)).setText("Kiran Shah");
        ((EditText) req.findViewById(R.id.main_email_edit)).setText("kiran@example.com");
        ((EditText) req.findViewById(R.id.main_mobile_edit)).setText(mobile);
        com.meltelix.wibmo.setting.SettingsHost.phone(req, "req-invite");
        req.findViewById(R.id.main_btnReqInvite).performClick();
        Intent done = RegistrationTest.nextStarted(20);
        assertNotNull("the request went nowhere: " + ShadowToast.getTextOfLatestToast(), done);
        assertEquals(InviteDoneActivity.class.getName(), done.getComponent().getClassName());
        com.meltelix.wibmo.setting.SettingsHost.phone(Robolectric.buildActivity(InviteDoneActivity.class, done).setup().get(), "invite-done");

        HaveInviteActivity have = Robolectric.buildActivity(HaveInviteActivity.class, withProgram).setup().get();
        ((EditText) have.findViewById(R.id.main_code_edit)).setText(stubs.wallet.WalletServer.lastCode(mobile));
        ((EditText) have.findViewById(R.id.main_email_edit)).setText(mobile);
        com.meltelix.wibmo.setting.SettingsHost.phone(have, "have-invite");
        have.findViewById(R.id.main_btnSubmitInvite).performClick();
        Intent c1 = RegistrationTest.nextStarted(20);
        assertNotNull("the code went nowhere: " + ShadowToast.getTextOfLatestToast(), c1);
        assertEquals(RegisterC1Activity.class.getName(), c1.getComponent().getClassName());
        assertEquals(mobile, c1.getStringExtra("emailMobile"));
    }
}
