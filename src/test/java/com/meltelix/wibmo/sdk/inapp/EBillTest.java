package com.meltelix.wibmo.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltelix.wibmo.exmodules.PayFromWallet;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.wallet.WalletServer;

/** An e-bill link (as BrowsableActivity and the e-bill push open it) fetched, paid in app, and its status posted to the merchant. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class EBillTest {
    @After
    public void logout() {
        SettingsHost.logout();
        WalletServer.stop(); // the bill was paid from the wallet: the next start loads the seed again
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void eBillIsFetchedPaidInAppAndTheMerchantAcknowledges() throws Exception {
        SettingsHost.login();
        final EBillActivity bill = Robolectric.buildActivity(EBillActivity.class,
                new Intent().putExtra("eBillId", "EB1001")).setup().get();
        final View pay = bill.findViewById(R.id.ebill_pay_button);
        SettingsHost.await("the bill", () -> pay.getVisibility() == View.VISIBLE);
        assertEquals("City Electricity", text(bill, R.id.ebill_merchant_name));
        assertEquals("Rs. 1250.00", text(bill, R.id.ebill_amount)); // the bill's amount, as the merchant formats it
        SettingsHost.phone(bill, "ebill");

        pay.performClick();
        final ShadowActivity shadow = shadowOf(bill);
        SettingsHost.await("the payment screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.peekNextStartedActivityForResult();
        assertEquals(WibmoSDK.REQUEST_CODE_IAP_PAY, started.requestCode);
        assertEquals("EB1001", ((WPayInitRequest) started.intent.getSerializableExtra("WPayInitRequest")).getTransactionInfo().getMerTxnId());

        PayFromWallet.approve(bill);
        Intent status = shadow.getNextStartedActivity();
        assertEquals(EBillStatusActivity.class.getName(), status.getComponent().getClassName());
        final EBillStatusActivity done = Robolectric.buildActivity(EBillStatusActivity.class, status).setup().get();
        SettingsHost.await("the merchant's acknowledgement", () -> "Yes".equals(text(done, R.id.sm_merchant_ack_value)));
        assertEquals("EB1001", text(done, R.id.sm_status_mref_value));
        assertEquals("Rs. 1250.00", text(done, R.id.sm_status_amt_value));
        assertEquals(((com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse) status.getSerializableExtra("WPayResponse")).getWibmoTxnId(),
                text(done, R.id.sm_status_ref_value));
        SettingsHost.phone(done, "ebill-status");
    }
}
