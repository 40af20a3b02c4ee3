package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Changing the PIN from settings: a blank or mismatched new PIN is refused on the phone, the old PIN by the server. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChangePasswordTest {

    private static void submit(ChangePasswordActivity screen, String old, String pin, String again) {
        ((EditText) screen.findViewById(R.id.main_pwd_edit)).setText(old);
        ((EditText) screen.findViewById(R.id.main_newpwd_edit)).setText(pin);
        ((EditText) screen.findViewById(R.id.main_newpwd_edit2)).setText(again);
        screen.findViewById(R.id.main_btnSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void pinIsChangedOnlyWithTheRightOldPinAndMatchingNewOnes() throws Exception {
        SettingsHost.login();
        final ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();

        submit(screen, SettingsHost.PIN, "", "");
        SettingsHost.phone(screen, "change-pin");
        SettingsHost.await("the blank PIN refused", () -> screen.getString(R.string.label_new_pin_blank).equals(ShadowToast.getTextOfLatestToast()));
        submit(screen, SettingsHost.PIN, "5678", "5679");
        SettingsHost.await("the mismatch refused", () -> screen.getString(R.string.label_confirm_pin_dont_match).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // nothing was sent

        submit(screen, "9999", "5678", "5678");
        SettingsHost.await("the server's refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        SettingsHost.phone(ShadowAlertDialog.getLatestAlertDialog().getWindow(), "change-pin-refused");
        assertNull(shadowOf(screen).peekNextStartedActivity());

        submit(screen, SettingsHost.PIN, "5678", "5678");
        SettingsHost.await("the settings screen again", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(screen.getString(R.string.label_secure_pin_now_changed), back.getStringExtra("msg"));

        submit(screen, "5678", SettingsHost.PIN, SettingsHost.PIN); // the seed PIN back for the other tests
        SettingsHost.await("the PIN restored", () -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(shadowOf(screen).getNextStartedActivity().hasExtra("msg"));
    }
}
