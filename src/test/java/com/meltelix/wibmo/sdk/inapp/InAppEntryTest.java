package com.meltelix.wibmo.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.wallet.WalletServer;

/** How a merchant's in-app payment intent enters the wallet app when nobody is logged in. */
@RunWith(RobolectricTestRunner.class)
public class InAppEntryTest {

    private static Intent payIntent(boolean withResponse) {
        WPayInitRequest req = new WPayInitRequest();
        TransactionInfo ti = new TransactionInfo();
        ti.setTxnAmount("2500");
        ti.setMerTxnId("MT-9");
        req.setTransactionInfo(ti);
        MerchantInfo mi = new MerchantInfo();
        mi.setMerId("M2001");
        mi.setMerName("City Electricity");
        req.setMerchantInfo(mi);
        Intent intent = new Intent().putExtra("WPayInitRequest", req);
        if (withResponse) {
            WPayInitResponse res = new WPayInitResponse();
            res.setWibmoTxnId("W1");
            res.setTransactionInfo(ti);
            res.setMerchantInfo(mi);
            intent.putExtra("WPayInitResponse", res);
        }
        return intent;
    }

    @Test
    public void loggedOutPaymentAsksForLoginFirst() throws Exception {
        WalletServer.start();
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, payIntent(true)).setup().get();
        final ShadowActivity shadow = shadowOf(inApp);
        SettingsHost.await("the next screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadow.getNextStartedActivityForResult();
        assertEquals(InAppLogin.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(24672, next.requestCode);
        assertTrue(next.intent.hasExtra("WPayInitResponse"));
    }

    /** A payment opened from its notification, left at the login without a result (back): the merchant gets a cancel. */
    @Test
    public void notifiedPaymentLeftAtTheLoginEndsCancelled() throws Exception {
        WalletServer.start();
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class,
                payIntent(true).putExtra("NotifiedInitRequest", true)).setup().get();
        final ShadowActivity shadow = shadowOf(inApp);
        SettingsHost.await("the next screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        assertTrue(inApp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
    }

    @Test
    public void paymentWithoutAnInitResponseIsAbortedWith205() {
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, payIntent(false)).setup().get();
        assertTrue(inApp.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(inApp).getResultCode());
        assertEquals("205", shadowOf(inApp).getResultIntent().getStringExtra("ResCode"));
    }

    @Test
    public void readinessCheckerTellsTheMerchantNobodyIsLoggedIn() {
        IAPReadinessChecker checker = Robolectric.buildActivity(IAPReadinessChecker.class).setup().get();
        Intent answer = shadowOf(checker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());
        assertEquals("false", answer.getStringExtra("LoggedIn"));
        assertEquals(checker.getPackageName(), answer.getStringExtra("Package"));
    }
}
