package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyV2DetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SendMoneyTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    private SendMoneyV2DetailActivity open(Context ctx, String to, String amount) {
        Intent intent = new Intent(ctx, SendMoneyV2DetailActivity.class);
        intent.putExtra("sendMoneyData", new WibmoTxn());
        SendMoneyV2DetailActivity screen = Robolectric.buildActivity(SendMoneyV2DetailActivity.class, intent).setup().get();
        ((android.widget.TextView) screen.findViewById(R.id.value_phone_number)).setText(to);
        ((android.widget.TextView) screen.findViewById(R.id.sendmoney_amount)).setText(amount);
        return screen;
    }

    private double balance(Context ctx) throws Exception {
        WibmoApi.fetchAccountBalance(ctx);
        return Double.parseDouble(UserSession.getWalletKeyValue().replace(",", ""));
    }

    @Test
    public void sendOverTheBalanceOrWithoutAmountIsRefused() throws Exception {
        Context ctx = WalletLogin.login();
        double before = balance(ctx);
        open(ctx, "9123456780", String.valueOf(before + 1)).findViewById(R.id.button_send_money).performClick();
        open(ctx, "9123456780", "").findViewById(R.id.button_send_money).performClick();
        WalletLogin.await("the refusals", () -> ShadowDialog.getShownDialogs().size() >= 2);
        assertEquals(before, balance(ctx), 0.001);
    }
}
