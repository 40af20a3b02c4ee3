package com.meltelix.wibmo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppTxnIdCallback;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubs.wallet.WalletServer;

/** The app's own payments (bill pay, chat, e-bill) through WibmoSDK, against the wallet stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until MyApplication is in the build
public class WibmoSdkTest {
    private Activity caller;

    @Before
    public void setUp() {
        WalletServer.start();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // as MyApplication sets the client up
        WibmoSDK.setWibmoIntentActionPackage(caller.getString(R.string.iap_package));
        WibmoSDK.setWibmoAppPackage(caller.getPackageName());
        WibmoSDKConfig.setWibmoDomain(caller.getString(R.string.iap_domain_to_post));
        WibmoSDK.init(caller);
        WibmoSDK.setInAppTxnIdCallback(null);
    }

    private static WPayInitRequest request(String amount) {
        WPayInitRequest req = new WPayInitRequest();
        TransactionInfo ti = new TransactionInfo();
        ti.setTxnAmount(amount);
        ti.setTxnCurrency("356");
        ti.setMerTxnId("MT-1");
        ti.setMerAppData("recharge 9876543210");
        req.setTransactionInfo(ti);
        MerchantInfo mi = new MerchantInfo();
        mi.setMerId("M2001");
        mi.setMerName("City Electricity");
        mi.setMerCountryCode("IN");
        req.setMerchantInfo(mi);
        return req;
    }

    private Intent awaitStarted() throws InterruptedException {
        ShadowActivity shadow = shadowOf(caller);
        for (int i = 0; i < 200 && shadow.peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertNotNull("the in-app payment screen was not started", started);
        assertEquals(WibmoSDK.REQUEST_CODE_IAP_PAY, started.requestCode);
        return started.intent;
    }

    @Test
    public void payInitialisesTheTxnOpensTheInAppScreenAndReadsItsResult() throws Exception {
        final String[] recorded = new String[2];
        WibmoSDK.setInAppTxnIdCallback(new InAppTxnIdCallback() {
            @Override
            public boolean recordInit(Context context, String wibmoTxnId, String merTxnId) {
                recorded[0] = wibmoTxnId;
                recorded[1] = merTxnId;
                return true;
            }
        });
        WibmoSDK.startForInApp(caller, request("15000"));
        Intent intent = awaitStarted();

        ResolveInfo target = caller.getPackageManager().resolveActivity(intent, 0);
        assertEquals("com.meltelix.wibmo.sdk.inapp.InAppActivity", target.activityInfo.name);
        WPayInitResponse res = (WPayInitResponse) intent.getSerializableExtra("WPayInitResponse");
        assertEquals("000", res.getResCode());
        assertEquals(res.getWibmoTxnId(), recorded[0]);
        assertEquals("MT-1", recorded[1]);
        assertEquals("WPay", ((WPayInitRequest) intent.getSerializableExtra("WPayInitRequest")).getTxnType());

        Intent result = new Intent().putExtra("ResCode", "000").putExtra("WibmoTxnId", res.getWibmoTxnId())
                .putExtra("MerTxnId", "MT-1").putExtra("DataPickUpCode", "P1").putExtra("MsgHash", "h");
        WPayResponse read = WibmoSDK.processInAppResponseWPay(result);
        assertEquals("000", read.getResCode());
        assertEquals(res.getWibmoTxnId(), read.getWibmoTxnId());
        assertEquals("P1", read.getDataPickUpCode());
    }

    @Test
    public void refusedInitOrRefusedRecordOpensTheScreenWithoutAnInitResponse() throws Exception {
        WibmoSDK.startForInApp(caller, request("0"));
        assertFalse(awaitStarted().hasExtra("WPayInitResponse"));

        WibmoSDK.setInAppTxnIdCallback(new InAppTxnIdCallback() {
            @Override
            public boolean recordInit(Context context, String wibmoTxnId, String merTxnId) {
                return false;
            }
        });
        WibmoSDK.startForInApp(caller, request("15000"));
        Intent intent = awaitStarted();
        assertFalse(intent.hasExtra("WPayInitResponse"));
        assertTrue(intent.hasExtra("WPayInitRequest"));
    }
}
