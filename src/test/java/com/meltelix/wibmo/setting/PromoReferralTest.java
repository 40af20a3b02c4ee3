package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** The promo and referral code screen: a promo code is applied; the referral code is shown, checked for availability and changed. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PromoReferralTest {
    @After
    public void restore() {
        SettingsHost.logout();
        WalletServer.stop(); // the next start loads the seed's referral codes again
    }

    private static String text(PromoReferralCodeActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void referralCodeIsCheckedAndChanged() throws Exception {
        SettingsHost.login();
        final PromoReferralCodeActivity screen = Robolectric.buildActivity(PromoReferralCodeActivity.class).setup().get();
        SettingsHost.await("the referral code", () -> screen.findViewById(R.id.referral_code_view) != null
                && "ASHA2024".equals(text(screen, R.id.referral_code_view)));

        screen.findViewById(R.id.edit_img).performClick();
        final EditText code = screen.findViewById(R.id.referral_code_edit);
        final String taken = screen.getString(R.string.label_not_available);
        code.setText("MEERA2024"); // another user's code
        SettingsHost.await("the taken code flagged", () -> taken.equals(text(screen, R.id.referral_code_availability)));
        final String free = screen.getString(R.string.label_available);
        code.setText("asha2099");
        SettingsHost.await("the free code flagged", () -> free.equals(text(screen, R.id.referral_code_availability)));
        ((android.support.design.widget.TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select(); // the user opens its tab
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the page slides in
        SettingsHost.phone(screen, "referral-code");

        screen.findViewById(R.id.updateButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SettingsHost.await("the code changed", () -> screen.getString(R.string.msg_referral_code_updated_true).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("asha2099", text(screen, R.id.referral_code_view));
    }

    @Test
    public void promoCodeIsApplied() throws Exception {
        SettingsHost.login();
        final PromoReferralCodeActivity screen = Robolectric.buildActivity(PromoReferralCodeActivity.class).setup().get();
        SettingsHost.await("the promo page", () -> screen.findViewById(R.id.promo_code_edit) != null);
        final EditText code = screen.findViewById(R.id.promo_code_edit);
        SettingsHost.phone(screen, "promo-code");

        code.setText("sav");
        screen.findViewById(R.id.applyButton).performClick();
        SettingsHost.await("the short code refused", () -> screen.getString(R.string.error_bad_promo_code_length).equals(ShadowToast.getTextOfLatestToast()));
        code.setText("NOPE99");
        screen.findViewById(R.id.applyButton).performClick();
        SettingsHost.await("the unknown code refused", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Invalid promo code", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        code.setText("SAVE50");
        screen.findViewById(R.id.applyButton).performClick();
        SettingsHost.await("the code applied", () -> screen.getString(R.string.msg_promo_code_updated_true)
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals("", code.getText().toString());
    }
}
