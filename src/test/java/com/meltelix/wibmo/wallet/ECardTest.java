package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.AccountHistoryActivity;
import com.meltelix.wibmo.wallet.account.HistoryDetailActivity;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyShowInstActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A virtual card (e-Card) made from the wallet's balance: amount, the server's note shown first, confirm, status with the card and its date; cancelled from the history's detail. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ECardTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void virtualCardIsShownFirstThenMadeFromTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        double before = WalletLogin.balance(ctx);
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        wallet.findViewById(R.id.ecard).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.amount_ecard)).setText("300");
        com.meltelix.wibmo.setting.SettingsHost.phone(dialog.getWindow(), "ecard-dialog");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SendMoneyShowInstActivity note = WalletLogin.next(wallet, SendMoneyShowInstActivity.class);
        assertTrue(WalletLogin.text(note.getWindow().getDecorView()).contains("A virtual card of 300.00 will be made"));
        assertEquals(before, WalletLogin.balance(ctx), 0.001); // nothing is made before the confirmation
        WalletLogin.clickText(note.findViewById(R.id.sendMoneyDetailTableLayout), ctx.getString(R.string.label_confirm));
        SendMoneyStatusActivity status = WalletLogin.next(note, SendMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> "Done".equals(status.findViewById(R.id.sm_status_tablelayout_more_data).getTag()));
        assertTrue(WalletLogin.text(status.getWindow().getDecorView()).contains("Virtual card"));
        assertEquals(before - 300, WalletLogin.balance(ctx), 0.001);
        // the status draws the card the server made, as the history's detail fetches it
        String ref = ((TextView) status.findViewById(R.id.sm_status_ref_value)).getText().toString();
        CardDetails card = WalletFundApi.fetchCreatedECard(ctx, ref, "300.00");
        String shown = WalletLogin.text(status.findViewById(R.id.sm_status_tablelayout_more_data));
        assertTrue(shown, shown.contains(ServiceApiClient.spaceEveryFourDigits(card.pan)));
        assertTrue(shown, shown.contains(card.expiry.substring(0, 2) + "/" + card.expiry.substring(2)));
        ((android.view.View) status.findViewById(R.id.carddisplay_rl).getParent()).performClick(); // its back holds the CVV2
        shown = WalletLogin.text(status.findViewById(R.id.sm_status_tablelayout_more_data));
        assertTrue(shown, shown.contains(card.cvv2));
        // the date as text: today's
        String on = ((TextView) status.findViewById(R.id.sm_status_on_value)).getText().toString();
        assertTrue(on, on.startsWith(new java.text.SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH).format(new java.util.Date())));

        // the history's detail of the card's debit draws the card with its cancel; cancelling gives the amount back
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ac_history_img, 0);
        AccountHistoryActivity history = WalletLogin.next(home, AccountHistoryActivity.class);
        RecyclerView list = history.findViewById(R.id.txnListView);
        WalletLogin.await("the cached history", () -> list.getAdapter() != null);
        history.findViewById(R.id.ac_history_refresh).performClick(); // the cache is of today, from before the card: refresh
        WalletLogin.await("the card's debit", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertTrue(WalletLogin.text(list.getChildAt(0)).contains("Virtual card"));
        list.getChildAt(0).performClick();
        HistoryDetailActivity detail = WalletLogin.next(history, HistoryDetailActivity.class);
        ViewGroup drawn = detail.findViewById(R.id.rl_screen_ecard);
        WalletLogin.await("the card", () -> drawn.getVisibility() == View.VISIBLE && WalletLogin.text(drawn).contains(ServiceApiClient.spaceEveryFourDigits(card.pan)));
        // at phone size the card shows, and turned over, its back offers the cancel
        View front = detail.findViewById(R.id.carddisplay_rl);
        com.meltelix.wibmo.setting.SettingsHost.phone(detail, "ecard-front");
        assertTrue(front.getHeight() > 100);
        ((View) front.getParent()).performClick();
        View cancel = detail.findViewById(R.id.cardback_cancel_area);
        com.meltelix.wibmo.setting.SettingsHost.phone(detail, "ecard-back");
        assertTrue(cancel.getWidth() > 20 && cancel.getHeight() > 20 && cancel.isShown());
        cancel.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WalletLogin.await("the cancel", () -> detail.getString(R.string.label_card_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(detail.findViewById(R.id.cardback_cancel_text).getVisibility() != View.VISIBLE);
        assertEquals(before, WalletLogin.balance(ctx), 0.001);
    }
}
