package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyDetailActivityV2;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyStatusActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyV2AmountActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyV2SelectCardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.wallet.WalletServer;

/** The compact card top-up (enable_loadmoney_compact_ui, load_money_cards_var 1): amount, saved card, bank page, status. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LoadMoneyCompactTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed again, without this test's payments
    }


    @Test
    public void topUpFromTheSavedCardRaisesTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        // as LoadMoneyListSourceActivity opens it for the cards group when the resources select the compact screens
        LoadMoneyV2AmountActivity amount = WalletLogin.track(Robolectric.buildActivity(LoadMoneyV2AmountActivity.class,
                new Intent(ctx, LoadMoneyV2AmountActivity.class)).setup());
        amount.findViewById(R.id.btn_200).performClick();
        amount.findViewById(R.id.btn_100).performClick();
        assertEquals("300.00", ((TextView) amount.findViewById(R.id.edit_amount)).getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(amount, "loadmoney-amount");
        amount.findViewById(R.id.button_load_money).performClick();
        LoadMoneyV2SelectCardActivity select = WalletLogin.next(amount, LoadMoneyV2SelectCardActivity.class);
        WalletLogin.await("the saved card", () -> WalletLogin.text(select.getWindow().getDecorView()).contains("My debit card"));
        WalletLogin.await("the card's address line", () -> ((TextView) select.findViewById(R.id.address_text_view)).length() > 0); // filled when the page's address load ends
        com.meltelix.wibmo.setting.SettingsHost.phone(select, "load-money-card"); // the card pages and the tabs under them
        select.findViewById(R.id.continue_btn).performClick();
        LoadMoneyDetailActivityV2 bank = WalletLogin.next(select, LoadMoneyDetailActivityV2.class);
        LoadMoneyTest.passBanksPage(bank);
        Activity status = WalletLogin.next(bank, LoadMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> status.findViewById(R.id.lm_status_btnOkay).hasOnClickListeners());
        assertEquals(before + 300, WalletLogin.balance(ctx), 0.001);
    }

    @Test
    public void theAmountButtonsWorkAfterThePhoneTurnsUnderTheFederalTheme() throws Exception {
        Context ctx = WalletLogin.login();
        String theme = ThemeHelper.getCurrentTheme();
        try {
            ThemeHelper.applyTheme("FEDERAL");
            ThemeHelper.clearThemeChanged();
            ActivityController<LoadMoneyV2AmountActivity> controller = Robolectric.buildActivity(LoadMoneyV2AmountActivity.class,
                    new Intent(ctx, LoadMoneyV2AmountActivity.class)).setup();
            WalletLogin.track(controller);
            controller.recreate(); // e.g. the phone turned
            LoadMoneyV2AmountActivity amount = controller.get();
            amount.findViewById(R.id.btn_100).performClick();
            assertEquals("100", ((TextView) amount.findViewById(R.id.edit_amount)).getText().toString());
        } finally {
            ThemeHelper.applyTheme(theme);
            ThemeHelper.clearThemeChanged();
        }
    }

    @Test
    public void anAmountButtonOnAnAmountThatIsNoNumberAsksForAValidOne() throws Exception {
        Context ctx = WalletLogin.login();
        LoadMoneyV2AmountActivity amount = WalletLogin.track(Robolectric.buildActivity(LoadMoneyV2AmountActivity.class,
                new Intent(ctx, LoadMoneyV2AmountActivity.class)).setup());
        TextView field = amount.findViewById(R.id.edit_amount);
        field.setText("."); // the decimal point typed first
        amount.findViewById(R.id.btn_100).performClick();
        amount.findViewById(R.id.btn_500).performLongClick();
        assertEquals(".", field.getText().toString());
        // the toast is shown on the UI handler's own thread
        WalletLogin.await("the valid-amount toast", () -> ctx.getString(R.string.label_enter_valid_amount).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theAmountButtonsAddUpUnderALocaleWithADecimalComma() throws Exception {
        Context ctx = WalletLogin.login();
        java.util.Locale locale = java.util.Locale.getDefault();
        try {
            java.util.Locale.setDefault(java.util.Locale.GERMANY);
            LoadMoneyV2AmountActivity amount = WalletLogin.track(Robolectric.buildActivity(LoadMoneyV2AmountActivity.class,
                    new Intent(ctx, LoadMoneyV2AmountActivity.class)).setup());
            amount.findViewById(R.id.btn_200).performClick();
            amount.findViewById(R.id.btn_100).performClick();
            amount.findViewById(R.id.btn_100).performClick();
            assertEquals("400.00", ((TextView) amount.findViewById(R.id.edit_amount)).getText().toString());
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }
}
