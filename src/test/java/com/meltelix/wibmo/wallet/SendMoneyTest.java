package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;
import android.content.Intent;

import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.FavFundDestination;
import com.meltelix.wibmo.core.pojo.FundDestination;
import com.meltelix.wibmo.core.pojo.NewFundDestination;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2AccountActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2AccountConfirmActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2NewAccountStatusActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyDetailActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListSelectActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyV2DetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SendMoneyTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    private SendMoneyV2DetailActivity open(Context ctx, String to, String amount) {
        Intent intent = new Intent(ctx, SendMoneyV2DetailActivity.class);
        intent.putExtra("sendMoneyData", new WibmoTxn());
        SendMoneyV2DetailActivity screen = WalletLogin.track(Robolectric.buildActivity(SendMoneyV2DetailActivity.class, intent).setup());
        ((android.widget.TextView) screen.findViewById(R.id.value_phone_number)).setText(to);
        ((android.widget.TextView) screen.findViewById(R.id.sendmoney_amount)).setText(amount);
        return screen;
    }

    /** The send form for a mobile number: a new payee, or the favourite with this id. */
    private static Intent detail(Context ctx, String favId) {
        FundDestination to = new FundDestination("Mobile");
        if (favId == null) to.setNewFund(NewFundDestination.loadLine("dfGpId~Mobile|name~Mobile|saveAble~true"));
        else to.setFavFund(FavFundDestination.loadLine("favId~" + favId + "|dfGpId~Mobile|name~Ravi"));
        return new Intent(ctx, SendMoneyDetailActivity.class)
                .putExtra("com.meltelix.pc.android.sendmoney.DFGroupType", DFGroupType.loadLine("dfGpTyId~Mobile|name~Mobile"))
                .putExtra("com.meltelix.pc.android.sendmoney.FundDestination", to);
    }

    /** A send form to a mobile number asks, once, for the contacts to pick the payee from. */
    @Test
    public void aMobileSendFormAsksForTheContacts() throws Exception {
        Context ctx = WalletLogin.login();
        shadowOf((android.app.Application) ctx).denyPermissions(android.Manifest.permission.READ_CONTACTS);
        SendMoneyDetailActivity form = WalletLogin.track(Robolectric.buildActivity(SendMoneyDetailActivity.class, detail(ctx, null)).setup());
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(android.Manifest.permission.READ_CONTACTS, shadowOf(form).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** A form whose inputs fail to load (a favourite gone from the server), or one left at once, lets the next form load its own. */
    @Test
    public void aFailedOrLeftSendFormLetsTheNextOneLoad() throws Exception {
        Context ctx = WalletLogin.login();
        WalletLogin.track(Robolectric.buildActivity(SendMoneyDetailActivity.class, detail(ctx, "gone")).setup());
        WalletLogin.settle(true);
        Robolectric.buildActivity(SendMoneyDetailActivity.class, detail(ctx, null)).create().start().stop().destroy();
        SendMoneyDetailActivity form = WalletLogin.track(Robolectric.buildActivity(SendMoneyDetailActivity.class, detail(ctx, null)).setup());
        WalletLogin.await("the send form", () -> "Done".equals(form.findViewById(R.id.sendMoneyDetailTableLayout).getTag()));
    }

    @Test
    public void sendToAMobileLowersTheBalanceAndShowsInHistory() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        double before = WalletLogin.balance(ctx); // the server's, not what an earlier test's late refresh left in the session
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        WalletLogin.tap(wallet.findViewById(R.id.moneyDistGridview), "Mobile");
        SendMoneyListSelectActivity select = WalletLogin.next(wallet, SendMoneyListSelectActivity.class);
        com.meltelix.wibmo.setting.SettingsHost.phone(select, "sendmoney-list-select");
        WalletLogin.tap(select.findViewById(R.id.moneyListSelectView), "Mobile");
        SendMoneyDetailActivity detail = WalletLogin.next(select, SendMoneyDetailActivity.class);
        WalletLogin.await("the send form", () -> "Done".equals(detail.findViewById(R.id.sendMoneyDetailTableLayout).getTag()));
        // alias, mobile, name, amount, message (rows at 1000 + 50 i), then "Add to favorite"
        String[] values = {"Ravi", "9123456780", "Ravi Kumar", "250", "Dinner split"};
        for (int i = 0; i < values.length; i++) ((TextView) detail.findViewById(1000 + 50 * i)).setText(values[i]);
        com.meltelix.wibmo.setting.SettingsHost.phone(detail, "sendmoney-mobile");
        WalletLogin.clickText(detail.findViewById(R.id.sendMoneyDetailTableLayout), ctx.getString(R.string.label_send_money));
        SendMoneyStatusActivity status = WalletLogin.next(detail, SendMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Dinner split"));
        com.meltelix.wibmo.setting.SettingsHost.phone(status, "sendmoney-status");
        status.findViewById(R.id.sm_status_btnOkay).performClick();
        WalletLogin.back(detail, status);
        WalletLogin.back(select, detail);
        WalletLogin.back(wallet, select);
        String after = String.format(java.util.Locale.US, "%.2f", before - 250);
        WalletLogin.await("the lower balance", () -> WalletLogin.text(wallet.getWindow().getDecorView()).contains(after));
    }

    /** A status left before it draws lets the next status draw its details. */
    @Test
    public void aStatusLeftAtOnceLetsTheNextOneDraw() throws Exception {
        Context ctx = WalletLogin.login();
        SendMoneyRes res = new SendMoneyRes();
        res.setAction(4);
        res.setTransferDesc("Dinner split");
        Intent intent = new Intent(ctx, SendMoneyStatusActivity.class).putExtra("com.meltelix.pc.android.sendmoney.SendMoneyRes", res);
        Robolectric.buildActivity(SendMoneyStatusActivity.class, intent).create().start().stop().destroy();
        SendMoneyStatusActivity status = WalletLogin.track(Robolectric.buildActivity(SendMoneyStatusActivity.class, intent).setup());
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Dinner split"));
    }

    /** Fills the bank send form: Ravi Kumar's account at HDFC0001234, the second account type, this amount. */
    static void fillBankForm(SendMoney2AccountActivity form, String amount) {
        ((TextView) form.findViewById(R.id.sendmoney_rec_name)).setText("Ravi Kumar");
        ((TextView) form.findViewById(R.id.sendmoney_account_number)).setText("123456789012");
        ((TextView) form.findViewById(R.id.sendmoney_bankbranch_code)).setText("HDFC0001234");
        ((android.widget.Spinner) form.findViewById(R.id.accountTypeSpinner)).setSelection(1);
        ((TextView) form.findViewById(R.id.sendmoney_amount)).setText(amount);
    }

    @Test
    public void sendToABankAccountLowersTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        double before = WalletLogin.balance(ctx); // the server's, not what an earlier test's late refresh left in the session
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        WalletLogin.tap(wallet.findViewById(R.id.moneyDistGridview), ctx.getString(R.string.label_bank));
        SendMoney2AccountActivity form = WalletLogin.next(wallet, SendMoney2AccountActivity.class);
        fillBankForm(form, "120");
        ((TextView) form.findViewById(R.id.sendmoney_txtAmntDesc)).setText("Rent");
        com.meltelix.wibmo.setting.SettingsHost.phone(form, "sendmoney-bank");
        form.findViewById(R.id.button_send_money).performClick();
        SendMoney2AccountConfirmActivity confirm = WalletLogin.next(form, SendMoney2AccountConfirmActivity.class);
        com.meltelix.wibmo.setting.SettingsHost.phone(confirm, "sendmoney-bank-confirm");
        confirm.findViewById(R.id.btnConfirm).performClick();
        SendMoney2NewAccountStatusActivity status = WalletLogin.next(confirm, SendMoney2NewAccountStatusActivity.class);
        // the recipient's name shows at once; the transfer's result comes with the server's reply
        WalletLogin.await("the transfer's result", () -> shadowOf(status).getResultCode() == Activity.RESULT_OK);
        assertTrue(WalletLogin.text(status.getWindow().getDecorView()).contains("Ravi Kumar"));
        com.meltelix.wibmo.setting.SettingsHost.phone(status, "sendmoney-bank-status");
        status.findViewById(R.id.sm_status_btnOkay).performClick();
        WalletLogin.back(confirm, status);
        WalletLogin.back(form, confirm);
        WalletLogin.back(wallet, form);
        String after = String.format(java.util.Locale.US, "%.2f", before - 120);
        WalletLogin.await("the lower balance", () -> WalletLogin.text(wallet.getWindow().getDecorView()).contains(after));
    }

    /** Leaving the first transfer's status before its animation ends leaves the second one's steps whole. */
    @Test
    public void aSecondBankTransferDrawsEveryStep() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        WalletLogin.tap(wallet.findViewById(R.id.moneyDistGridview), ctx.getString(R.string.label_bank));
        SendMoney2AccountActivity form = WalletLogin.next(wallet, SendMoney2AccountActivity.class);
        fillBankForm(form, "10");
        form.findViewById(R.id.button_send_money).performClick();
        SendMoney2AccountConfirmActivity confirm = WalletLogin.next(form, SendMoney2AccountConfirmActivity.class);
        confirm.findViewById(R.id.btnConfirm).performClick();
        org.robolectric.android.controller.ActivityController<SendMoney2NewAccountStatusActivity> first =
                Robolectric.buildActivity(SendMoney2NewAccountStatusActivity.class, shadowOf(confirm).getNextStartedActivity()).setup();
        WalletLogin.track(first);
        WalletLogin.await("the first transfer's result", () -> shadowOf(first.get()).getResultCode() == Activity.RESULT_OK);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(); // the animation's first step
        first.pause().stop().destroy(); // the user leaves before the animation ends

        confirm.findViewById(R.id.btnConfirm).performClick();
        SendMoney2NewAccountStatusActivity status = WalletLogin.next(confirm, SendMoney2NewAccountStatusActivity.class);
        WalletLogin.await("the second transfer's result", () -> shadowOf(status).getResultCode() == Activity.RESULT_OK);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        com.meltelix.wibmo.setting.SettingsHost.phone(status, "sendmoney-bank-status-again");
        assertTrue(status.findViewById(R.id.sm_status_btnOkay).getVisibility() == android.view.View.VISIBLE);
        assertTrue("the debit step", ((android.widget.ImageView) status.findViewById(R.id.txn_init)).getDrawable() != null);
    }

    @Test
    public void sendOverTheBalanceOrWithoutAmountIsRefused() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        open(ctx, "9123456780", String.valueOf(before + 1)).findViewById(R.id.button_send_money).performClick();
        open(ctx, "9123456780", "").findViewById(R.id.button_send_money).performClick();
        WalletLogin.await("the refusals", () -> ShadowDialog.getShownDialogs().size() >= 2);
        assertEquals(before, WalletLogin.balance(ctx), 0.001);
    }

    /** Over the balance the load-money prompt opens; its cancel just closes it. */
    @Test
    public void theLoadMoneyPromptCanBeCancelled() throws Exception {
        Context ctx = WalletLogin.login();
        open(ctx, "9123456780", String.valueOf(WalletLogin.balance(ctx) + 1)).findViewById(R.id.button_send_money).performClick();
        WalletLogin.await("the load-money prompt", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        android.support.v7.app.AlertDialog prompt = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertTrue("the prompt stays open", !prompt.isShowing());
    }
}
