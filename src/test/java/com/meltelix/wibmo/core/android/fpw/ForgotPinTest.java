package com.meltelix.wibmo.core.android.fpw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.reg.RegistrationTest;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ForgotPinTest {
    static final String MOBILE = "9876543210";

    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    /** The texted code, then the secret answer (a wrong one refused), then a new PIN that logs in. */
    @Test
    public void aForgottenPinIsResetAfterTheCodeAndTheSecretAnswer() throws Exception {
        WibmoProgram program = RegistrationTest.program();
        UserSession.switchUser(RuntimeEnvironment.getApplication(), MOBILE);
        Intent withProgram = new Intent().putExtra("WibmoProgram", program);

        ForgotPwdActivity fpw = Robolectric.buildActivity(ForgotPwdActivity.class, withProgram).setup().get();
        ((EditText) fpw.findViewById(R.id.fl_text_username)).setText(MOBILE);
        String before = stubs.wallet.WalletServer.lastCode(MOBILE);
        fpw.findViewById(R.id.fl_btnReqOtp).performClick();
        String code = null;
        for (int i = 0; i < 100 && (code == null || code.equals(before)); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            code = stubs.wallet.WalletServer.lastCode(MOBILE);
        }
        ((EditText) fpw.findViewById(R.id.main_mbOtp_edit)).setText(code);
        com.meltelix.wibmo.setting.SettingsHost.phone(fpw, "forgot-pin");
        fpw.findViewById(R.id.fl_btnSubmit).performClick();
        Intent sqaIntent = RegistrationTest.nextStarted(20);
        assertEquals(ForgotPwdSQAActivity.class.getName(), sqaIntent.getComponent().getClassName());

        ForgotPwdSQAActivity sqa = Robolectric.buildActivity(ForgotPwdSQAActivity.class, sqaIntent).setup().get();
        assertEquals("Your first school?", ((TextView) sqa.findViewById(R.id.main_sq_value)).getText().toString());
        EditText answer = sqa.findViewById(R.id.main_secret_question_aedit);
        answer.setText("lake view");
        sqa.findViewById(R.id.fl_btnSubmit).performClick();
        assertNull("wrong answer accepted", RegistrationTest.nextStarted(5));
        assertNotNull(ShadowDialog.getLatestDialog());
        answer.setText("river side");
        com.meltelix.wibmo.setting.SettingsHost.phone(sqa, "forgot-pin-sqa");
        sqa.findViewById(R.id.fl_btnSubmit).performClick();
        Intent pinIntent = RegistrationTest.nextStarted(20);
        assertEquals(ForgotPwdSetPINActivity.class.getName(), pinIntent.getComponent().getClassName());

        ForgotPwdSetPINActivity setPin = Robolectric.buildActivity(ForgotPwdSetPINActivity.class, pinIntent).setup().get();
        ((EditText) setPin.findViewById(R.id.fl_text_pwd)).setText("1234"); // the PIN the other tests use
        ((EditText) setPin.findViewById(R.id.fl_text_pwd_2)).setText("1234");
        ShadowDialog.reset();
        setPin.findViewById(R.id.fl_btnSubmit).performClick();
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(setPin.getString(R.string.label_secure_pin_changed), msg.getText().toString());
        assertTrue("the wait still shows", setPin.findViewById(com.telrovan.R.id.smoothprogressbar).getVisibility() != android.view.View.VISIBLE);
        com.meltelix.wibmo.setting.SettingsHost.phone(setPin, "forgot-pin-set"); // after the wait: drawn, its running progress bar would keep idle() busy
        assertTrue(WibmoApi.loginWithPassword(RuntimeEnvironment.getApplication(), "1234", program.getProgramId()));
    }
}
