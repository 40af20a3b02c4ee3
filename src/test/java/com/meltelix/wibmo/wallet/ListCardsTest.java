package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.cards.AddCardActivity;
import com.meltelix.wibmo.wallet.cards.ListCardsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.wallet.WalletServer;

/** The card list the circle dashboard's "Manage Cards" opens: a card added, made the default and deleted. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ListCardsTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed's cards and preferences again
    }

    private static android.view.View row(ListView list, String alias) throws Exception {
        return list.getAdapter().getView(WalletLogin.position(list, alias), null, list);
    }

    @Test
    public void cardIsAddedMadeTheDefaultAndDeleted() throws Exception {
        Context ctx = WalletLogin.login();
        ListCardsActivity cards = WalletLogin.track(Robolectric.buildActivity(ListCardsActivity.class).setup());
        ListView list = cards.findViewById(R.id.cardListView);
        WalletLogin.position(list, "My debit card");
        com.meltelix.wibmo.setting.SettingsHost.phone(cards, "list-cards");

        shadowOf(cards).clickMenuItem(R.id.menu_new);
        AddCardActivity add = WalletLogin.next(cards, AddCardActivity.class);
        ((TextView) add.findViewById(R.id.main_alias_edit)).setText("Travel card");
        ((TextView) add.findViewById(R.id.main_cardnum_edit)).setText("4111111111111111");
        ((TextView) add.findViewById(R.id.main_cardnoc_edit)).setText("ASHA RAO");
        ((TextView) add.findViewById(R.id.main_cardexp_yyyy_edit)).setText("2031");
        ((TextView) add.findViewById(R.id.main_cardexp_mm_edit)).setText("00"); // no such month
        add.findViewById(R.id.main_btnSave).performClick();
        WalletLogin.await("the month refused", () -> ctx.getString(R.string.error_card_exp_bad).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        ((TextView) add.findViewById(R.id.main_cardexp_mm_edit)).setText("12");
        com.meltelix.wibmo.setting.SettingsHost.phone(add, "add-card"); // each field says what it takes
        add.findViewById(R.id.main_btnSave).performClick();
        WalletLogin.await("the card added", add::isFinishing);
        WalletLogin.back(cards, add);

        row(list, "Travel card").findViewById(R.id.card_img_primary).performClick();
        WalletLogin.await("the default card", () -> "Travel card".equals(defaultAlias(ctx)));

        row(list, "My debit card").findViewById(R.id.card_img_delete).performClick();
        WalletLogin.await("the delete question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WalletLogin.await("the card deleted", () -> !WalletLogin.text(list).contains("My debit card") && list.getAdapter().getCount() == 1);
        assertEquals("Travel card", defaultAlias(ctx));
    }

    private static String defaultAlias(Context ctx) throws Exception {
        String id = UserPreferenceService2.getUserPreferences2(ctx).get("defaultPaymentCard");
        for (com.meltelix.wibmo.core.android.qco.QCOCardData c : com.meltelix.wibmo.wallet.cards.CardRepository.fetchCards(ctx, false)) {
            if (c.cardId.equals(id)) return c.aliasName;
        }
        return null;
    }
}
