package com.meltelix.wibmo.exmodules;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.InAppActivity;
import com.meltelix.wibmo.sdk.inapp.InAppConfirm;
import com.meltelix.wibmo.setting.SettingsHost;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The user approves, with the wallet card, the in-app payment a screen started (request 24672); its result goes back. */
public final class PayFromWallet {
    private PayFromWallet() {
    }

    public static void approve(Activity caller) throws Exception {
        final ShadowActivity callerShadow = shadowOf(caller);
        SettingsHost.await("the payment screen", () -> callerShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult payStart = callerShadow.getNextStartedActivityForResult();
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, new Intent(payStart.intent)).setup().get();
        final ShadowActivity inAppShadow = shadowOf(inApp);
        SettingsHost.await("the confirm screen", () -> inAppShadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult confirmStart = inAppShadow.getNextStartedActivityForResult();
        final InAppConfirm confirm = Robolectric.buildActivity(InAppConfirm.class, confirmStart.intent).setup().get();
        // the saved cards (with the wait shown), the wallet card and its balance load side by side: wait for all
        final android.widget.TextView approveButton = confirm.findViewById(R.id.approve_textbutton);
        final java.lang.reflect.Field walletOffered = InAppConfirm.class.getDeclaredField("addWibmoCardToList");
        walletOffered.setAccessible(true);
        SettingsHost.await("the wallet card to be offered", () -> confirm.findViewById(R.id.txn_rl_select_card).getVisibility() == View.VISIBLE
                && confirm.getString(R.string.label_approve).contentEquals(approveButton.getText()) && walletOffered.getBoolean(confirm)
                && com.meltelix.wibmo.core.UserSession.getAvailableBalance() != null);
        confirm.findViewById(R.id.approve_textbutton).performClick();
        ShadowLooper.idleMainLooper();
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            // a saved card came first; with the wallet's balance enough, the app offers a change: to the wallet card (last)
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            ShadowAlertDialog cards = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            cards.clickOnItem(cards.getItems().length - 1);
            confirm.findViewById(R.id.approve_textbutton).performClick();
        }
        SettingsHost.await("the payment's answer", confirm::isFinishing);
        inAppShadow.receiveResult(confirmStart.intent, shadowOf(confirm).getResultCode(), shadowOf(confirm).getResultIntent());
        callerShadow.receiveResult(payStart.intent, shadowOf(inApp).getResultCode(), shadowOf(inApp).getResultIntent());
    }
}
