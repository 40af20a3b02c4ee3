package com.meltelix.wibmo.sdk.qco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.sdk.qco.pojo.QcoMerchantReq;
import com.meltelix.wibmo.sdk.qco.pojo.QcoMerchantRes;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A merchant's data-share request shown as a QR waits until a wallet user shares the data, then answers the merchant. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class QcoRequesterTest {
    private static final String SERVER = "http://127.0.0.1:18080/web/";

    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void requestIsAnsweredOnceTheUserSharesTheData() throws Exception {
        Context ctx = SettingsHost.login();
        QcoMerchantReq req = new QcoMerchantReq();
        req.setTransactionLink("http://127.0.0.1:18080/q/QC1002");
        req.setRegisterEventLink(SERVER + "qco/QC1002/register");
        req.setEventStatusPollingLink(SERVER + "qco/QC1002/status");
        final QcoRequesterActivity requester = Robolectric.buildActivity(QcoRequesterActivity.class,
                new Intent(ctx, QcoRequesterActivity.class).putExtra("QcoMerchantReq", req)).setup().get();
        SettingsHost.phone(requester, "qco-requester");

        // a wallet user scans the QR, then shares the checkout data (cash on delivery)
        String user = "userID=" + UserSession.getUserId() + "&userToken=" + UserSession.getAuthToken();
        ServiceApiClient.postRequest(SERVER + "qrscan", (user + "&url=" + req.getTransactionLink()).getBytes("utf-8"), false);
        String share = user + "&shortCode=QC1002&mobileNumber=" + SettingsHost.MOBILE + "&paymentType=w.ds.pt.cod";
        ServiceApiClient.postRequest(SERVER + "qcosubmit", share.getBytes("utf-8"), false);

        SettingsHost.await("the merchant's answer", requester::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(requester).getResultCode());
        Intent answer = shadowOf(requester).getResultIntent();
        assertEquals("ok", answer.getStringExtra("activity_status"));
        QcoMerchantRes res = (QcoMerchantRes) answer.getSerializableExtra("QcoMerchantRes");
        assertEquals("RECIEVED", res.getDataReqStatus());
        assertNotNull(res.getDataPickUpCode());
    }
}
