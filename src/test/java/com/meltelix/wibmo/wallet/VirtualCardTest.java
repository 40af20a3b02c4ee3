package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.AccountCardActivity;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class VirtualCardTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    private static View find(View v, int id, boolean withText) {
        if (v.getId() == id && (withText ? ((TextView) v).length() > 0 : v.hasOnClickListeners())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) v).getChildAt(i), id, withText);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void walletCardIsShownCopiedLockedAndUnlocked() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        // the wallet's balance and history calls (a history load fetches the wallet card) end first, as a user looking
        // at the screen would let them; whether the history is loaded again depends on which of them ends first
        WalletLogin.settle(true);
        wallet.findViewById(R.id.ab_card_img).performClick();
        AccountCardActivity screen = WalletLogin.next(wallet, AccountCardActivity.class);
        WalletLogin.await("the card number", () -> WalletLogin.text(screen.getWindow().getDecorView()).contains("4111 1100 0000 1234"));
        com.meltelix.wibmo.setting.SettingsHost.phone(screen, "wallet-card"); // number, expiry, name and its links at phone size
        TextView number = null;
        for (View v : screen.getWindow().getDecorView().findViewById(R.id.pccards_cardview).getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("4111 1100 0000 1234")) number = (TextView) v;
        }

        number.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("4111110000001234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // the layout holds more than one view of these ids: take the card's own
        TextView lock = (TextView) find(screen.getWindow().getDecorView(), R.id.cardback_hotlist_text, true);
        View area = find(screen.getWindow().getDecorView(), R.id.cardback_hotlist_area, false);
        assertEquals(ctx.getString(R.string.label_lock_card), lock.getText().toString());
        area.performClick();
        WalletLogin.await("the card locked", () -> ctx.getString(R.string.label_unlock_card).contentEquals(lock.getText()));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(3));
        area.performClick();
        WalletLogin.await("the card unlocked", () -> ctx.getString(R.string.label_lock_card).contentEquals(lock.getText()));
    }

    @Test
    public void theCardDialogKeepsNoCardInSavedStateAndClosesWhenThePhoneTurns() throws Exception {
        WalletLogin.login();
        ActivityController<AccountCardActivity> controller = Robolectric.buildActivity(AccountCardActivity.class).setup();
        WalletLogin.track(controller);
        // as LinkedCardsFragment opens it for a tap on the linked card
        CardDetails card = new CardDetails();
        card.pan = "5555444433331111";
        card.expiry = "1230";
        card.cvv2 = "742";
        card.holderName = "Asha Rao";
        CardDisplayDialog dialog = new CardDisplayDialog();
        dialog.cardDetails = card;
        dialog.show(controller.get().getSupportFragmentManager(), "dialog");
        WalletLogin.await("the card dialog", () -> dialog.getView() != null);

        Bundle saved = new Bundle();
        controller.saveInstanceState(saved);
        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        String written = new String(parcel.marshall(), java.nio.charset.StandardCharsets.UTF_16LE)
                + new String(parcel.marshall(), java.nio.charset.StandardCharsets.UTF_8);
        parcel.recycle();
        assertTrue(written, written.contains("Asha Rao")); // the saved state is read as written
        assertFalse(written.contains("5555444433331111"));
        assertFalse(written.contains("742"));

        controller.recreate(); // e.g. the phone turned
        WalletLogin.await("the screen again", () -> controller.get().getWindow().getDecorView() != null);
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
    }
}
