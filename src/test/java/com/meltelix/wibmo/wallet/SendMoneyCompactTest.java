package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyV2TabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.wallet.WalletServer;

/** The compact send-money screen (enable_sendmoney_compact_ui, send_money_var 1): a send to a new contact. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SendMoneyCompactTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed again, without this test's payments
    }


    @Test
    public void sendToANewContactFromTheTabsLowersTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        // as UiUtils.openSendMoneyList opens it when the resources select the compact tabs
        Intent intent = new Intent(ctx, SendMoneyV2TabActivity.class).putExtra("emailOrmobile", "both");
        SendMoneyV2TabActivity tabs = WalletLogin.track(Robolectric.buildActivity(SendMoneyV2TabActivity.class, intent).setup());
        ((ViewPager) tabs.findViewById(R.id.pagerSendMoney)).setCurrentItem(2);
        WalletLogin.await("the new contact page", () -> tabs.findViewById(R.id.sendmoney_phone_email) != null);
        ((TextView) tabs.findViewById(R.id.sendmoney_rec_name)).setText("Ravi Kumar");
        ((TextView) tabs.findViewById(R.id.sendmoney_phone_email)).setText("9123456780");
        ((TextView) tabs.findViewById(R.id.sendmoney_amount)).setText("40");
        ((TextView) tabs.findViewById(R.id.sendmoney_txtAmntDesc)).setText("Tea");
        com.meltelix.wibmo.setting.SettingsHost.phone(tabs, "sendmoney-tabs");
        tabs.findViewById(R.id.button_send_money).performClick();
        SendMoneyStatusActivity status = WalletLogin.next(tabs, SendMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Tea"));
        assertEquals(before - 40, WalletLogin.balance(ctx), 0.001);
    }
}
