package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyShowInstActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A virtual card (e-Card) made from the wallet's balance: amount, the server's note shown first, confirm, status. */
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
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Virtual card"));
        assertEquals(before - 300, WalletLogin.balance(ctx), 0.001);
    }
}
