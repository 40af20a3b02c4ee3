package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyActivityV2A2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.wallet.WalletServer;

/** The A2 send-money screen (compact, send_money_var 2): a send to a typed payee, then again to that favourite. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SendMoneyFavouritesTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed again, without this test's payments
    }


    private static SendMoneyStatusActivity send(SendMoneyActivityV2A2 screen, String amount, String remarks) throws Exception {
        ((TextView) screen.findViewById(R.id.amount)).setText(amount);
        ((TextView) screen.findViewById(R.id.remarks)).setText(remarks);
        screen.findViewById(R.id.main_btnLogin).performClick();
        SendMoneyStatusActivity status = WalletLogin.next(screen, SendMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains(remarks));
        return status;
    }

    @Test
    public void sendToAPayeeThenToThePayeeAsAFavourite() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        SendMoneyActivityV2A2 first = WalletLogin.track(Robolectric.buildActivity(SendMoneyActivityV2A2.class).setup());
        // its history load ends first, as its wait dialog makes a user wait: ending later, it could leave the history from before the send in the cache the second screen reads
        WalletLogin.await("the favourites", () -> ((AdapterView<?>) first.findViewById(R.id.favList)).getAdapter() != null);
        ((TextView) first.findViewById(R.id.name)).setText("Ravi Kumar");
        ((TextView) first.findViewById(R.id.main_name_email)).setText("9123456780");
        com.meltelix.wibmo.setting.SettingsHost.phone(first, "sendmoney-a2-new"); // the new payee's screen offers "Add to favourites"
        send(first, "30", "Lunch");

        // the payee comes back from the history as a favourite
        SendMoneyActivityV2A2 again = WalletLogin.track(Robolectric.buildActivity(SendMoneyActivityV2A2.class).setup());
        WalletLogin.tap((AdapterView<?>) again.findViewById(R.id.favList), "Ravi Kumar");
        assertEquals("9123456780", ((TextView) again.findViewById(R.id.main_name_email)).getText().toString());
        assertEquals("Ravi Kumar", ((TextView) again.findViewById(R.id.name)).getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(again, "sendmoney-a2");
        send(again, "20", "Coffee");
        assertEquals(before - 50, WalletLogin.balance(ctx), 0.001);
    }
}
