package com.meltelix.wibmo.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.CardInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A payment the app starts through WibmoSDK, carried by InAppActivity and InAppConfirm to its result. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InAppPaymentTest {

    private static Intent initPayment(Activity caller) throws Exception {
        CardInfo walletCard = new CardInfo(); // the wallet card ("-1"), not the first saved card
        walletCard.setCardId("-1");
        return initPayment(caller, walletCard);
    }

    private static Intent initPayment(Activity caller, CardInfo card) throws Exception {
        WPayInitRequest req = new WPayInitRequest();
        TransactionInfo ti = new TransactionInfo();
        ti.setTxnAmount("15000");
        ti.setTxnFormattedAmount("Rs 150.00");
        ti.setTxnCurrency("356");
        ti.setMerTxnId("MT-7");
        ti.setMerAppData("bill 42");
        req.setTransactionInfo(ti);
        MerchantInfo mi = new MerchantInfo();
        mi.setMerId("M2001");
        mi.setMerName("City Electricity");
        mi.setMerCountryCode("IN");
        req.setMerchantInfo(mi);
        req.setCardInfo(card);
        WibmoSDK.startForInApp(caller, req);
        return InAppSteps.awaitStartedForResult(caller, "the payment screen to be started").intent;
    }

    @After
    public void logout() {
        SettingsHost.logout();
        stubs.wallet.WalletServer.stop(); // the payment took 150.00 from the wallet: the next start loads the seed again
    }

    @Test
    public void walletPaymentReachesTheCallerWithTheServersResult() throws Exception {
        SettingsHost.login();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Intent pay = initPayment(caller);

        final InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, pay).setup().get();
        ShadowActivity.IntentForResult confirmStart = InAppSteps.awaitStartedForResult(inApp, "the confirm screen");
        assertEquals(InAppConfirm.class.getName(), confirmStart.intent.getComponent().getClassName());
        SettingsHost.phone(inApp, "inapp");

        final InAppConfirm confirmActivity = Robolectric.buildActivity(InAppConfirm.class, confirmStart.intent).setup().get();
        InAppSteps.approve(confirmActivity, R.id.txn_rl_select_card); // the wallet card, as the merchant named it
        SettingsHost.await("the payment's answer", confirmActivity::isFinishing);

        ShadowActivity confirmShadow = shadowOf(confirmActivity);
        assertEquals(Activity.RESULT_OK, confirmShadow.getResultCode());
        Intent result = confirmShadow.getResultIntent();
        assertEquals("000", result.getStringExtra("ResCode"));
        assertEquals("MT-7", result.getStringExtra("MerTxnId"));

        ShadowActivity inAppShadow = shadowOf(inApp);
        inAppShadow.receiveResult(confirmStart.intent, Activity.RESULT_OK, result);
        assertTrue(inApp.isFinishing());
        Intent back = inAppShadow.getResultIntent();
        assertEquals("000", WibmoSDK.processInAppResponseWPay(back).getResCode());
        assertNotNull(back.getStringExtra("BreadCrumb"));
    }

    @Test
    public void userMayChooseAnotherCardWhenTheMerchantNamesNone() throws Exception {
        SettingsHost.login();
        Intent pay = initPayment(Robolectric.buildActivity(Activity.class).setup().get(), null);
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, pay).setup().get();
        Intent confirmStart = InAppSteps.awaitStartedForResult(inApp, "the confirm screen").intent;
        final InAppConfirm confirm = Robolectric.buildActivity(InAppConfirm.class, confirmStart).setup().get();
        SettingsHost.await("the saved cards", () -> confirm.findViewById(R.id.txn_card_arrow).hasOnClickListeners()
                && confirm.findViewById(R.id.txn_card_selected).getTag() != null && confirm.findViewById(R.id.card_img_edit).isShown());
        android.app.Dialog coachMark = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // shown once per process
        if (coachMark != null && coachMark.isShowing()) coachMark.findViewById(R.id.got_it_button).performClick();
        SettingsHost.phone(confirm, "inapp-confirm-change-card"); // choose another card, edit the cards
        // the saved cards and the wallet card load apart and each fills the choice when it comes: a tap before the
        // second one offers one card, so the tap is made again, as a user would, until the choice holds both
        SettingsHost.await("the choice of cards", () -> {
            confirm.findViewById(R.id.txn_card_arrow).performClick();
            android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            if (shown != null && shown.isShowing() && shown.getListView().getCount() > 1) return true;
            if (shown != null) shown.dismiss();
            return false;
        });
        android.app.AlertDialog cards = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(cards.isShowing() && cards.getListView().getCount() > 1);
    }
}
