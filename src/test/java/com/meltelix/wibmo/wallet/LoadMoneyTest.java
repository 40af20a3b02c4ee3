package com.meltelix.wibmo.wallet;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyDetailActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyListSelectActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyListSourceActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadMoneyTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void topUpFromASavedCardRaisesTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        double before = Double.parseDouble(UserSession.getWalletKeyValue().replace(",", ""));
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        wallet.findViewById(R.id.ab_loadmoney_img).performClick();
        LoadMoneyListSourceActivity source = WalletLogin.next(wallet, LoadMoneyListSourceActivity.class);
        WalletLogin.tap(source.findViewById(R.id.loadMoneySrcGridview), "Cards");
        LoadMoneyListSelectActivity select = WalletLogin.next(source, LoadMoneyListSelectActivity.class);
        WalletLogin.tap(select.findViewById(R.id.moneyListSelectView), "0004");
        LoadMoneyDetailActivity detail = WalletLogin.next(select, LoadMoneyDetailActivity.class);
        WalletLogin.await("the card form", () -> "Done".equals(detail.findViewById(R.id.loadMoneyDetailTableLayout).getTag()));
        // alias (the card's name), CVV, amount
        ((TextView) detail.findViewById(1050)).setText("123");
        ((TextView) detail.findViewById(1100)).setText("300");
        WalletLogin.clickText(detail.findViewById(R.id.loadMoneyDetailTableLayout), ctx.getString(R.string.label_add_money));
        LoadMoneyStatusActivity status = WalletLogin.next(detail, LoadMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> status.findViewById(R.id.lm_status_btnOkay).hasOnClickListeners());
        status.findViewById(R.id.lm_status_btnOkay).performClick();
        WalletLogin.back(detail, status);
        WalletLogin.back(select, detail);
        WalletLogin.back(source, select);
        WalletLogin.back(wallet, source);
        String after = String.format(java.util.Locale.US, "%.2f", before + 300);
        WalletLogin.await("the higher balance", () -> WalletLogin.text(wallet.getWindow().getDecorView()).contains(after));
    }
}
