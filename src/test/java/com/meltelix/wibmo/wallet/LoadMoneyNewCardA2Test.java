package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyDetailActivityV2;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyNewCardActivityV2A2;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Top-up from a new card on the A2 screen: it sends no CVV, the card's bank page authenticates the card. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LoadMoneyNewCardA2Test {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void topUpFromANewCardRaisesTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        // as LoadMoneyRecentCardFragmentV2A2 opens it when the resources select it (load_money_cards_var other than 1)
        LoadMoneyNewCardActivityV2A2 card = WalletLogin.track(Robolectric.buildActivity(LoadMoneyNewCardActivityV2A2.class,
                new Intent(ctx, LoadMoneyNewCardActivityV2A2.class)).setup());
        ((TextView) card.findViewById(R.id.edit_alias)).setText("Travel card");
        ((TextView) card.findViewById(R.id.edit_cardnum)).setText("4012888888881881");
        ((TextView) card.findViewById(R.id.edit_exp_mm)).setText("12");
        ((TextView) card.findViewById(R.id.edit_exp_yyyy)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        ((TextView) card.findViewById(R.id.edit_amount)).setText("275");
        com.meltelix.wibmo.setting.SettingsHost.phone(card, "loadmoney-newcard-a2");
        card.findViewById(R.id.continue_btn).performClick();
        LoadMoneyDetailActivityV2 bank = WalletLogin.next(card, LoadMoneyDetailActivityV2.class);
        LoadMoneyTest.passBanksPage(bank);
        Activity status = WalletLogin.next(bank, LoadMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> status.findViewById(R.id.lm_status_btnOkay).hasOnClickListeners());
        assertEquals(before + 275, WalletLogin.balance(ctx), 0.001);
    }

    @Test
    public void expiryMonthZeroIsRefusedOnTheForm() throws Exception {
        Context ctx = WalletLogin.login();
        LoadMoneyNewCardActivityV2A2 card = WalletLogin.track(Robolectric.buildActivity(LoadMoneyNewCardActivityV2A2.class,
                new Intent(ctx, LoadMoneyNewCardActivityV2A2.class)).setup());
        ((TextView) card.findViewById(R.id.edit_alias)).setText("Travel card");
        ((TextView) card.findViewById(R.id.edit_cardnum)).setText("4012888888881881");
        ((TextView) card.findViewById(R.id.edit_exp_mm)).setText("00");
        ((TextView) card.findViewById(R.id.edit_exp_yyyy)).setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 2));
        ((TextView) card.findViewById(R.id.edit_amount)).setText("275");
        card.findViewById(R.id.continue_btn).performClick();
        WalletLogin.await("the month refused", () -> ctx.getString(R.string.error_card_exp_bad).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        org.junit.Assert.assertNull(org.robolectric.Shadows.shadowOf(card).getNextStartedActivity());
    }
}
