package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.merchant.MerchantDetailActivity;
import com.meltelix.wibmo.setting.merchant.MerchantSignupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** Merchant signup: store, bank and confirmation steps send the enrolment; settings then shows the merchant's details. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MerchantTest {
    @After
    public void restore() {
        SettingsHost.logout();
        WalletServer.stop(); // the next start loads the seed again, without the merchant
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void next(Activity screen) {
        screen.findViewById(R.id.main_btnNext).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wizardKeepsItsStepWhenTheScreenIsRecreated() throws Exception {
        SettingsHost.login();
        org.robolectric.android.controller.ActivityController<MerchantSignupActivity> controller = Robolectric.buildActivity(MerchantSignupActivity.class).setup();
        MerchantSignupActivity signup = controller.get();
        type(signup, R.id.storeName, "Asha Stores");
        type(signup, R.id.registeredName, "Asha Stores Pvt Ltd");
        type(signup, R.id.Addr, "12 MG Road");
        type(signup, R.id.pincode, "560001");
        type(signup, R.id.city, "Bengaluru");
        next(signup);
        signup = controller.recreate().get(); // e.g. the phone turned on the bank step
        type(signup, R.id.accountName, "Asha Rao");
        type(signup, R.id.accountNumber, "1234567890");
        type(signup, R.id.ifscCode, "DEMO0001234");
        next(signup);
        assertEquals("Asha Stores", text(signup, R.id.store_name_value));
    }

    @Test
    public void merchantSignsUpThroughTheWizardAndSeesTheDetails() throws Exception {
        SettingsHost.login();
        final MerchantSignupActivity signup = Robolectric.buildActivity(MerchantSignupActivity.class).setup().get();
        type(signup, R.id.storeName, "Asha Stores");
        type(signup, R.id.registeredName, "Asha Stores Pvt Ltd");
        type(signup, R.id.Addr, "12 MG Road");
        type(signup, R.id.pincode, "560001");
        type(signup, R.id.city, "Bengaluru");
        SettingsHost.phone(signup, "merchant-store");
        next(signup);

        type(signup, R.id.accountName, "Asha Rao");
        type(signup, R.id.accountNumber, "123");
        type(signup, R.id.ifscCode, "DEMO0001234");
        SettingsHost.phone(signup, "merchant-bank");
        next(signup); // too short
        SettingsHost.await("the short account number refused", () -> signup.getString(R.string.label_enter_valid_account_number).equals(ShadowToast.getTextOfLatestToast()));
        type(signup, R.id.accountNumber, "1234567890");
        next(signup);

        assertEquals("Asha Stores", text(signup, R.id.store_name_value));
        assertEquals("1234567890", text(signup, R.id.acc_number_value));
        SettingsHost.phone(signup, "merchant-confirm");
        next(signup); // confirm
        SettingsHost.await("the enrolment", () -> signup.getString(R.string.label_merchant_signup_success).equals(ShadowToast.getTextOfLatestToast()));

        // settings now opens the merchant's details from the server
        final SettingActivity hub = Robolectric.buildActivity(SettingActivity.class).setup().get();
        hub.findViewById(R.id.button_merchant_signup).performClick();
        SettingsHost.await("the merchant details", () -> shadowOf(hub).peekNextStartedActivity() != null);
        Intent started = SettingsHost.nextStarted(hub);
        MerchantDetailActivity detail = Robolectric.buildActivity(MerchantDetailActivity.class, started).setup().get();
        assertEquals("Asha Stores", text(detail, R.id.store_name_value));
        assertEquals("DEMO0001234", text(detail, R.id.ifsc_code_value));
        SettingsHost.phone(detail, "merchant-detail");
    }
}
