package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.core.android.qco.QCOCardData;
import com.meltelix.wibmo.wallet.cards.CardFragmentV2;
import com.meltelix.wibmo.wallet.cards.CardRepository;
import com.meltelix.wibmo.wallet.cards.ManageCardsActivityV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ManageCardsTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    private static void fill(Activity screen, String number, String month) {
        ((TextView) screen.findViewById(R.id.edit_alias)).setText("Travel card");
        ((TextView) screen.findViewById(R.id.edit_cardnum)).setText(number);
        ((TextView) screen.findViewById(R.id.edit_exp_mm)).setText(month);
        ((TextView) screen.findViewById(R.id.edit_exp_yyyy)).setText("2031");
        ((TextView) screen.findViewById(R.id.edit_name_on_card)).setText("ASHA RAO");
        screen.findViewById(R.id.continue_btn).performClick();
    }

    /** The screen's fragments and the card pages nested in them. */
    static java.util.List<Fragment> pages(android.support.v4.app.FragmentActivity screen) {
        java.util.List<Fragment> all = new java.util.ArrayList<>();
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            all.add(f);
            if (f.getHost() != null) all.addAll(f.getChildFragmentManager().getFragments());
        }
        return all;
    }

    /** Taps a view of the shown page of the card, once that page marks the card as the default or not (isDefault). */
    private static Fragment tap(ManageCardsActivityV2 screen, String alias, int view, boolean isDefault) throws Exception {
        Fragment[] tapped = {null};
        android.graphics.ColorFilter green = new android.graphics.PorterDuffColorFilter(android.graphics.Color.GREEN, android.graphics.PorterDuff.Mode.SRC_ATOP);
        WalletLogin.await("the card " + alias, () -> {
            for (Fragment f : pages(screen)) {
                if (f instanceof CardFragmentV2 && f.isResumed() && f.getView() != null && WalletLogin.text(f.getView()).contains(alias)
                        && (isDefault == green.equals(((android.widget.ImageView) f.getView().findViewById(R.id.fragment_cards_img_primary)).getColorFilter()))) {
                    f.getView().findViewById(view).performClick();
                    tapped[0] = f;
                    return true;
                }
            }
            return false;
        });
        return tapped[0];
    }

    private static QCOCardData saved(Context ctx, String alias) throws Exception {
        for (QCOCardData c : CardRepository.fetchCards(ctx, false)) if (alias.equals(c.aliasName)) return c;
        return null;
    }

    private static void awaitToast(Context ctx, int text) throws Exception {
        try {
            WalletLogin.await(ctx.getString(text), () -> ctx.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; last toast: " + ShadowToast.getTextOfLatestToast() + " of " + ShadowToast.shownToastCount());
        }
    }

    @Test
    public void cardIsAddedMadeDefaultAndDeletedAndABadNumberOrTheDefaultsDeleteIsRefused() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        home.findViewById(R.id.ll_manage_cards).performClick();
        ManageCardsActivityV2 screen = WalletLogin.next(home, ManageCardsActivityV2.class);
        WalletLogin.await("the saved card", () -> WalletLogin.text(screen.getWindow().getDecorView()).contains("My debit card"));
        WalletLogin.await("the card's address line", () -> ((TextView) screen.findViewById(R.id.address_text_view)).length() > 0); // filled when the page's address load ends
        com.meltelix.wibmo.setting.SettingsHost.phone(screen, "manage-cards"); // the card pages and the tabs under them

        fill(screen, "4111111111111112", "12");
        awaitToast(ctx, R.string.error_card_num_bad);
        assertEquals(null, saved(ctx, "Travel card"));

        fill(screen, "4111111111111111", "00"); // no such month
        awaitToast(ctx, R.string.error_card_exp_bad);
        assertEquals(null, saved(ctx, "Travel card"));

        fill(screen, "4111111111111111", "12");
        awaitToast(ctx, R.string.label_card_added_successfully);
        String id = saved(ctx, "Travel card").cardId;

        Fragment page = tap(screen, "Travel card", R.id.fragment_cards_img_primary, false);
        awaitToast(ctx, R.string.label_card_primary);
        assertEquals(id, UserPreferenceService2.getUserPreferences2(ctx).get("defaultPaymentCard"));
        // the list is loaded again (its new pages replace the tapped one, whose answers then go nowhere):
        // the default card can't be deleted, a second tap on its mark clears it
        WalletLogin.await("the list loaded again", () -> !pages(screen).contains(page));
        tap(screen, "Travel card", R.id.fragment_cards_img_delete, true);
        awaitToast(ctx, R.string.label_can_not_delete_primary_card);
        tap(screen, "Travel card", R.id.fragment_cards_img_primary, true);
        awaitToast(ctx, R.string.label_remove_card_primary);

        tap(screen, "Travel card", R.id.fragment_cards_img_delete, false);
        WalletLogin.await("the delete question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        WalletLogin.await("the card deleted", () -> saved(ctx, "Travel card") == null);
        assertTrue(saved(ctx, "My debit card") != null);
    }
}
