package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WalletHomeTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void homeOfTheThemeShowsTheBalanceAfterLogin() throws Exception {
        Context ctx = WalletLogin.login();
        Class<? extends Activity> home = UserSession.getThemeActivityClass(ctx);
        Activity activity = WalletLogin.track(Robolectric.buildActivity(home).setup());
        TextView balance = activity.findViewById(R.id.balance_value);
        WalletLogin.await("the balance", () -> balance.getText().toString().matches(".*[0-9]+\\.[0-9]{2}"));
        // the stand-in's balance (other tests in this JVM may have moved it from the seeded 5000.00)
        com.meltelix.wibmo.core.WibmoApi.fetchAccountBalance(ctx);
        assertEquals(ctx.getString(R.string.currency_rs_symbol) + " " + UserSession.getWalletKeyValue(), balance.getText().toString());
    }
}
