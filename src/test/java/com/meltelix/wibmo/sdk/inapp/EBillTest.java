package com.meltelix.wibmo.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.wallet.WalletServer;

/** An e-bill link (as BrowsableActivity and the e-bill push open it) fetched and paid in app. */
@RunWith(RobolectricTestRunner.class)
public class EBillTest {
    @Test
    public void eBillIsFetchedAndItsPayButtonStartsTheInAppPayment() throws Exception {
        WalletServer.start();
        UserSession.setCountryCode(org.robolectric.RuntimeEnvironment.getApplication(), "IN");
        final EBillActivity bill = Robolectric.buildActivity(EBillActivity.class,
                new Intent().putExtra("eBillId", "EB1001")).setup().get();
        final View pay = bill.findViewById(R.id.ebill_pay_button);
        SettingsHost.await("the bill", () -> pay.getVisibility() == View.VISIBLE);
        assertEquals("City Electricity", ((TextView) bill.findViewById(R.id.ebill_merchant_name)).getText().toString());

        pay.performClick();
        final ShadowActivity shadow = shadowOf(bill);
        SettingsHost.await("the payment screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(WibmoSDK.REQUEST_CODE_IAP_PAY, started.requestCode);
        assertEquals("EB1001", ((WPayInitRequest) started.intent.getSerializableExtra("WPayInitRequest")).getTransactionInfo().getMerTxnId());
    }
}
