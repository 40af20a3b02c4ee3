package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyConfirmActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** A scanned pay link (another user's money request) is confirmed and paid; a link of another site is refused. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PayLinkTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed again, without this test's payments
    }

    @Test
    public void scannedRequestIsPaidAndAForeignLinkRefused() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        WibmoApi.fetchAccountBalance(ctx);
        double before = Double.parseDouble(UserSession.getAvailableBalance().replace(",", ""));

        UiUtils.handleScannedUrl(home, "http://example.com/pay?amount=45");
        WalletLogin.await("the refusal", () -> ctx.getString(R.string.error_confirm_badinput).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(home).peekNextStartedActivity());

        // Ravi's request, in the form SendMoneyReq.makeUrl gives it
        String link = CoreHelper.getSendMoneyUrl(ctx) + "?rec_name=Ravi+Kumar&rec_uas=9123456780&rec_uast=0&amount=45&currency_code=INR"
                + "&trans_type=1&trans_desc=Movie+tickets&message_hash=na&source=mobile_bill&";
        UiUtils.handleScannedUrl(home, link);
        SendMoneyConfirmActivity confirm = WalletLogin.next(home, SendMoneyConfirmActivity.class);
        String shown = WalletLogin.text(confirm.getWindow().getDecorView());
        org.junit.Assert.assertTrue(shown, shown.contains("Ravi Kumar") && shown.contains("45"));
        com.meltelix.wibmo.setting.SettingsHost.phone(confirm, "paylink-confirm");
        confirm.findViewById(R.id.smc_btnPay).performClick();
        SendMoneyStatusActivity status = WalletLogin.next(confirm, SendMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Movie tickets"));
        WibmoApi.fetchAccountBalance(ctx);
        assertEquals(before - 45, Double.parseDouble(UserSession.getAvailableBalance().replace(",", "")), 0.001);
    }
}
