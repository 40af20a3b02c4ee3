package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.meltelix.wibmo.backend.pojo.ChangePinRequest;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.backend.pojo.ChangeSecretQuestionRequest;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.wallet.WalletServer;

/** A new security question and answer from settings; the forgot-PIN check then asks for the new answer. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChangeSecurityQTest {
    private Context context;

    @After
    public void restore() throws Exception {
        if (context != null) { // the seed's answer back for the other tests
            ChangeSecretQuestionRequest back = new ChangeSecretQuestionRequest();
            back.setSecretQuestion("1");
            back.setSecretAnswer("river side");
            back.setPassword(SettingsHost.PIN);
            SecretQuestionApi.updateSecretQuestion(context, back);
        }
        SettingsHost.logout();
    }

    @Test
    public void theNewAnswerIsTheOneTheServerChecks() throws Exception {
        context = SettingsHost.login();
        final ChangeSecurityQActivity screen = Robolectric.buildActivity(ChangeSecurityQActivity.class).setup().get();
        final Spinner questions = screen.findViewById(R.id.secret_question_spinner_v2);
        SettingsHost.await("the questions", () -> questions.getAdapter() != null);
        questions.setSelection(2);
        SettingsHost.await("the question chosen", () -> questions.getSelectedItemPosition() == 2);
        ((EditText) screen.findViewById(R.id.main_secret_question_aedit)).setText("blue lake");
        ((EditText) screen.findViewById(R.id.main_pwd_edit)).setText(SettingsHost.PIN);
        SettingsHost.phone(screen, "security-question");
        screen.findViewById(R.id.main_btnSave).performClick();
        SettingsHost.await("the settings screen again", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent back = SettingsHost.nextStarted(screen);
        assertEquals(SettingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(screen.getString(R.string.label_security_q_or_a_changed), back.getStringExtra("msg"));

        ChangePinRequest forgot = new ChangePinRequest();
        forgot.setUsername(SettingsHost.MOBILE);
        WibmoApi.requestForgotPinOtp(context, forgot, UserSession.getProgramById(SettingsHost.PROGRAM));
        forgot.setOtp(WalletServer.lastCode(SettingsHost.MOBILE));
        assertTrue(WibmoApi.validateForgotPinOtp(context, SettingsHost.PROGRAM, forgot));
        assertEquals("Your first pet?", forgot.getSecretQuestion());
        forgot.setSecretAnswer("river side");
        try {
            WibmoApi.verifyForgotPinOtp(context, SettingsHost.PROGRAM, forgot);
            fail("the old answer was taken");
        } catch (IllegalArgumentException refused) {
            // the old answer no longer opens the PIN reset
        }
        forgot.setSecretAnswer("blue lake");
        assertTrue(WibmoApi.verifyForgotPinOtp(context, SettingsHost.PROGRAM, forgot));
    }
}
