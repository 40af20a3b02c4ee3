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
    public void homeOfTheThemeShowsTheSeededBalanceAfterLogin() throws Exception {
        Context ctx = WalletLogin.login();
        Class<? extends Activity> home = UserSession.getThemeActivityClass(ctx);
        Activity activity = Robolectric.buildActivity(home).setup().get();
        TextView balance = activity.findViewById(R.id.balance_value);
        WalletLogin.await("the balance", () -> balance.getText().toString().contains("5000.00"));
        assertEquals(ctx.getString(R.string.currency_rs_symbol) + " 5000.00", balance.getText().toString());
    }
}
