package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WalletHomeTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void homeOfTheThemeShowsTheBalanceAfterLogin() throws Exception {
        Context ctx = WalletLogin.login();
        Class<? extends Activity> home = UserSession.getThemeActivityClass(ctx);
        Activity activity = WalletLogin.track(Robolectric.buildActivity(home).setup());
        TextView balance = activity.findViewById(R.id.balance_value);
        WalletLogin.await("the balance", () -> balance.getText().toString().matches(".*[0-9]+\\.[0-9]{2}"));
        // the stand-in's balance (other tests in this JVM may have moved it from the seeded 5000.00)
        com.meltelix.wibmo.core.WibmoApi.fetchAccountBalance(ctx);
        assertEquals(ctx.getString(R.string.currency_rs_symbol) + " " + UserSession.getAvailableBalance(), balance.getText().toString());
    }

    /** The home's tiles show at phone size and each opens its screen; a category tile opens its dash item. */
    @Test
    public void eachHomeTileShowsAndOpensItsScreen() throws Exception {
        Activity home = WalletLogin.home(WalletLogin.login());
        com.meltelix.wibmo.setting.SettingsHost.phone(home, "home");
        for (int icon : new int[] {R.id.image_scan, R.id.image_upi}) { // their icons keep their colours (no tint that hides them)
            assertTrue(((android.widget.ImageView) home.findViewById(icon)).getColorFilter() == null);
        }
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(home);
        String club = "PartnerClubWSearchActivityV3";
        String[] tiles = {"ll_wallet", "WalletActivityV2", "ll_history", "AccountHistoryActivity", "ll_bill_pay", "BillpayActivity",
                "ll_mvisa", "MVisaMerchantHomeV2Activity", "ll_offers", "OfferActivity", "ll_manage_cards", "ManageCardsActivityV2",
                "ll_settings", "SettingActivity", "pay_send_ll", "WalletActivityV2", "req_money_ll", "AccountQRActivity",
                "scan_ll", "MVisaMerchantHomeV2Activity", "upi_ll", "ComingSoonActivity", "ll_travel", club, "ll_shopping", club,
                "ll_movies", club, "ll_dining", club, "ll_gifting", club, "ll_taxi", club, "ll_grocery", club};
        for (int i = 0; i < tiles.length; i += 2) {
            String tile = tiles[i];
            android.view.View view = home.findViewById(home.getResources().getIdentifier(tile, "id", home.getPackageName()));
            if (view.getVisibility() != android.view.View.VISIBLE) continue;
            assertTrue(tile + " is " + view.getWidth() + "x" + view.getHeight(), view.getWidth() > 40 && view.getHeight() > 40);
            while (shadow.getNextStartedActivity() != null) { }
            WalletLogin.await(tile + " to open a screen", () -> view.performClick() && shadow.peekNextStartedActivity() != null);
            android.content.Intent next = shadow.getNextStartedActivity();
            assertTrue(tile + " opened " + next.getComponent(), next.getComponent().getClassName().endsWith(tiles[i + 1]));
            if (view.getTag() != null) assertTrue(tile, next.getStringExtra("categorytitle").toLowerCase().startsWith((String) view.getTag()));
        }
        // the chat is on (its remote configuration default): its tile takes the gifting tile's place and opens the chat's confirm screen
        android.view.View chat = home.findViewById(R.id.ll_kiaskchat);
        assertTrue(chat.isShown() && chat.getHeight() > 40 && !home.findViewById(R.id.ll_gifting).isShown());
        while (shadow.getNextStartedActivity() != null) { }
        chat.performClick();
        WalletLogin.next(home, com.meltelix.wibmo.wallet.other.offers.KiaskConfirmActivity.class);
    }

    /** The wallet's sound "quick pay" shows at phone size and opens the sound screen. */
    @Test
    public void quickPayOpensTheSoundScreen() throws Exception {
        Activity home = WalletLogin.home(WalletLogin.login());
        home.findViewById(R.id.ll_wallet).performClick();
        Activity wallet = WalletLogin.next(home, com.meltelix.wibmo.wallet.account.WalletActivityV2.class);
        WalletLogin.await("the balance out of its vault", () -> wallet.findViewById(R.id.ab_balance_vault).isShown()); // open by default
        com.meltelix.wibmo.setting.SettingsHost.phone(wallet, "wallet");
        android.view.View quickPay = wallet.findViewById(R.id.quick_pay);
        assertTrue(quickPay.getHeight() > 20 && quickPay.getWidth() > 20);
        quickPay.performClick(); // (the sound screen itself: LanmeTraTest)
        assertEquals(com.meltelix.wibmo.wallet.ShowLanmeTraActivity.class.getName(), org.robolectric.Shadows.shadowOf(wallet).getNextStartedActivity().getComponent().getClassName());
    }

    /** The home's action bar offers the bank switch at phone size; it opens the bank choice. */
    @Test
    public void switchBankFromTheActionBar() throws Exception {
        Activity home = WalletLogin.home(WalletLogin.login());
        com.meltelix.wibmo.setting.SettingsHost.phone(home, "home-menu");
        android.view.View item = home.findViewById(R.id.menu_switch_bank);
        assertTrue(item.getWidth() > 20 && item.getHeight() > 20);
        item.performClick();
        WalletLogin.next(home, com.meltelix.wibmo.setting.SelectWibmoBankActivity.class);
    }
}
