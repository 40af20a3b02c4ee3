package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyDetailActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListDestActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListSelectActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.wallet.WalletServer;

/** Send money from the drawer's destination list, to an e-mail address. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SendMoneyEmailTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed again, without this test's payments
    }


    @Test
    public void sendToAnEmailFromTheDrawersListLowersTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        double before = WalletLogin.balance(ctx);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ac_sendmoney_img, 0);
        SendMoneyListDestActivity dest = WalletLogin.next(home, SendMoneyListDestActivity.class);
        WalletLogin.tap(dest.findViewById(R.id.moneyDistGridview), "Email");
        com.meltelix.wibmo.setting.SettingsHost.phone(dest, "sendmoney-dest");
        SendMoneyListSelectActivity select = WalletLogin.next(dest, SendMoneyListSelectActivity.class);
        WalletLogin.tap(select.findViewById(R.id.moneyListSelectView), "Email");
        SendMoneyDetailActivity detail = WalletLogin.next(select, SendMoneyDetailActivity.class);
        WalletLogin.await("the send form", () -> "Done".equals(detail.findViewById(R.id.sendMoneyDetailTableLayout).getTag()));
        // alias, e-mail, name, amount, message (rows at 1000 + 50 i)
        String[] values = {"Ravi", "ravi@example.com", "Ravi Kumar", "60", "Book club"};
        for (int i = 0; i < values.length; i++) ((TextView) detail.findViewById(1000 + 50 * i)).setText(values[i]);
        WalletLogin.clickText(detail.findViewById(R.id.sendMoneyDetailTableLayout), ctx.getString(R.string.label_send_money));
        SendMoneyStatusActivity status = WalletLogin.next(detail, SendMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Book club"));
        assertEquals(before - 60, WalletLogin.balance(ctx), 0.001);
    }
}
