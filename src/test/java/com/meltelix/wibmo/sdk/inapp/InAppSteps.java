package com.meltelix.wibmo.sdk.inapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;

import org.robolectric.shadows.ShadowActivity;

/** Test helper: the user's steps through the in-app payment screens. */
public final class InAppSteps {
    private InAppSteps() {
    }

    public static ShadowActivity.IntentForResult awaitStartedForResult(Activity activity, String what) throws Exception {
        final ShadowActivity shadow = shadowOf(activity);
        SettingsHost.await(what, () -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult();
    }

    /**
     * Taps approve once the confirm screen has ended its wait, shows the given card view and, for the
     * saved-card row, has picked a card: the saved cards and the wallet card load apart, and the row
     * shows (with approve) as soon as the saved cards are in, before a merchant-named wallet card is picked.
     */
    public static void approve(final InAppConfirm confirm, final int cardView) throws Exception {
        SettingsHost.await("the confirm screen to be ready", () -> confirm.getString(R.string.label_approve)
                .equals(((TextView) confirm.findViewById(R.id.approve_textbutton)).getText().toString())
                && confirm.findViewById(cardView).getVisibility() == View.VISIBLE
                && (cardView != R.id.txn_rl_select_card || confirm.findViewById(R.id.txn_card_selected).getTag() != null));
        SettingsHost.phone(confirm, "inapp-confirm-" + confirm.getResources().getResourceEntryName(cardView)); // the card and approve show at phone size
        confirm.findViewById(R.id.approve_textbutton).performClick();
    }
}
