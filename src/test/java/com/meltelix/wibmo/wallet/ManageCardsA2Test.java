package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.app.AlertDialog;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.cards.AddCardActivityV2A2;
import com.meltelix.wibmo.wallet.cards.CardFragmentV2;
import com.meltelix.wibmo.wallet.cards.ManageCardsActivityV2A2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.wallet.WalletServer;

/** The A2 card manager (manage_cards_var 2): the last card deleted, it asks for a new one and lists it. */
@RunWith(RobolectricTestRunner.class)
public class ManageCardsA2Test {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed's card again
    }

    @Test
    public void deletingTheLastCardOpensTheAddScreenAndTheNewCardIsListed() throws Exception {
        Context ctx = WalletLogin.login();
        ManageCardsActivityV2A2 screen = WalletLogin.track(Robolectric.buildActivity(ManageCardsActivityV2A2.class).setup());
        android.view.View[] delete = {null};
        WalletLogin.await("the saved card", () -> {
            for (Fragment f : ManageCardsTest.pages(screen)) {
                if (f instanceof CardFragmentV2 && f.getView() != null && WalletLogin.text(f.getView()).contains("My debit card")) {
                    delete[0] = f.getView().findViewById(R.id.fragment_cards_img_delete);
                    return true;
                }
            }
            return false;
        });
        // the page ignores a delete tap until it knows which card is the default, as a user would, tap again
        WalletLogin.await("the delete question", () -> {
            delete[0].performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        AddCardActivityV2A2 add = WalletLogin.next(screen, AddCardActivityV2A2.class);
        ((TextView) add.findViewById(R.id.edit_alias)).setText("Travel card");
        ((TextView) add.findViewById(R.id.edit_cardnum)).setText("4111111111111111");
        ((TextView) add.findViewById(R.id.edit_exp_mm)).setText("12");
        ((TextView) add.findViewById(R.id.edit_exp_yyyy)).setText("2031");
        ((TextView) add.findViewById(R.id.edit_name_on_card)).setText("ASHA RAO");
        // the field typed in last keeps the focus (Robolectric's activity reports only the focus it is given)
        org.robolectric.Shadows.shadowOf(add).setCurrentFocus(add.findViewById(R.id.edit_name_on_card));
        ((TextView) add.findViewById(R.id.edit_exp_mm)).setText("00"); // no such month
        add.findViewById(R.id.continue_btn).performClick();
        WalletLogin.await("the month refused", () -> ctx.getString(R.string.error_card_exp_bad).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        ((TextView) add.findViewById(R.id.edit_exp_mm)).setText("12");
        add.findViewById(R.id.continue_btn).performClick();
        WalletLogin.await("the card added", add::isFinishing);
        WalletLogin.back(screen, add);
        WalletLogin.await("the new card listed", () -> WalletLogin.text(screen.getWindow().getDecorView()).contains("Travel card"));
        assertTrue(!WalletLogin.text(screen.getWindow().getDecorView()).contains("My debit card"));
    }
}
