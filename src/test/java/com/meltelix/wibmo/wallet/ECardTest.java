package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyShowInstActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A virtual card (e-Card) made from the wallet's balance: amount, the server's note shown first, confirm, status with the card. */
@RunWith(RobolectricTestRunner.class)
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
        assertTrue(shown, shown.contains(card.cvv2));
    }
}
