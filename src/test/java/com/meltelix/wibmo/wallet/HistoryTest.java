package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.UnClaimedFunds;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.AccountHistoryActivity;
import com.meltelix.wibmo.wallet.account.HistoryDetailActivity;
import com.meltelix.wibmo.wallet.account.TransactionFilterActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.wallet.WalletServer;

/** The account history shows the stand-in's transactions, filters them by flow and opens one. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HistoryTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed's unclaimed fund again
    }

    private static AccountHistoryActivity openHistory(android.app.Activity home) throws Exception {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ac_history_img, 0);
        return WalletLogin.next(home, AccountHistoryActivity.class);
    }

    /** The history kept on the phone is loaded again at the next login when a credit came later that day. */
    @Test
    public void historyRefreshesShowsFiltersAndOpensATransaction() throws Exception {
        WalletServer.stop();
        Context ctx = WalletLogin.login();
        AccountHistoryActivity empty = openHistory(WalletLogin.home(ctx));
        WalletLogin.await("the empty history", () -> empty.findViewById(R.id.history_notxn_text).getVisibility() == View.VISIBLE);
        WalletLogin.settle(true); // its load has written the history to the phone
        WalletLogin.logout();
        Thread.sleep(60_000 - System.currentTimeMillis() % 60_000); // the next minute
        ctx = WalletLogin.login();
        // a credit in the history: the seeded unclaimed fund, claimed through the app's call
        UnClaimedFunds fund = UserSession.getUnClaimedFunds().get(0);
        fund.setConfirmationCode(WalletServer.lastCode("asha@example.com"));
        assertTrue(WalletFundService.claimFunds2(ctx, fund));

        AccountHistoryActivity history = openHistory(WalletLogin.home(ctx));
        RecyclerView list = history.findViewById(R.id.txnListView);
        View none = history.findViewById(R.id.history_notxn_text);
        WalletLogin.await("the claimed credit", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        com.meltelix.wibmo.setting.SettingsHost.phone(history, "history"); // a row is as tall as its texts, not the list
        assertTrue(WalletLogin.text(list).contains("75.00") && list.getChildAt(0).getHeight() < list.getHeight() / 4);

        // debits only: the credit goes; credits only: it comes back
        for (int debit = 1; debit >= 0; debit--) {
            shadowOf(history).clickMenuItem(R.id.menu_filter);
            TransactionFilterActivity filter = WalletLogin.next(history, TransactionFilterActivity.class);
            ((android.widget.CheckBox) filter.findViewById(debit == 1 ? R.id.debit : R.id.credit)).setChecked(true);
            filter.findViewById(R.id.btnApply).performClick();
            WalletLogin.back(history, filter);
            int expected = 1 - debit;
            WalletLogin.await("the filtered list", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == expected
                    && none.getVisibility() == (expected == 0 ? View.VISIBLE : View.INVISIBLE));
        }
        com.meltelix.wibmo.setting.SettingsHost.phone(history, "history-filtered"); // the filter bar and its clear

        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        HistoryDetailActivity detail = WalletLogin.next(history, HistoryDetailActivity.class);
        String shown = WalletLogin.text(detail.getWindow().getDecorView());
        com.meltelix.wibmo.setting.SettingsHost.phone(detail, "history-detail");
        assertTrue(shown, shown.contains("Claimed from Ravi Kumar") && shown.contains("75.00") && shown.contains(ctx.getString(R.string.label_deposit))
                && shown.contains(ctx.getString(R.string.label_success)));
    }
}
