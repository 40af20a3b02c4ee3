package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.BalanceOnlyFragment;
import com.meltelix.wibmo.wallet.other.dash.DashboardS2Activity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS3Activity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS5Activity;
import com.meltelix.wibmo.wallet.other.dash.DashboardS6Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The other banks' dashboards (the homes their themes select) show the wallet's balance, and at phone size each tile they wire. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DashboardsTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void eachBankDashboardShowsTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        WibmoApi.fetchAccountBalance(ctx);
        String balance = UserSession.getAvailableBalance();
        StringBuilder failed = new StringBuilder();
        for (Class<? extends Activity> dash : java.util.Arrays.asList(DashboardS2Activity.class, DashboardS3Activity.class,
                DashboardS5Activity.class, DashboardS6Activity.class)) {
            try {
                Activity home = WalletLogin.track(Robolectric.buildActivity(dash).setup());
                WalletLogin.await(dash.getSimpleName() + "'s balance", () -> WalletLogin.text(home.getWindow().getDecorView()).contains(balance));
                com.meltelix.wibmo.setting.SettingsHost.phone(home, dash.getSimpleName());
                unseen(home.findViewById(R.id.activity_content), failed);
            } catch (Throwable t) {
                failed.append(dash.getSimpleName()).append(": ").append(t).append('\n');
            }
        }
        assertEquals("", failed.toString());
    }

    @Test
    public void aLongFirstNameIsCutAndPutsTheBalanceBelowIt() throws Exception {
        Context ctx = WalletLogin.login();
        com.meltelix.wibmo.core.pojo.UserProfile profile = com.meltelix.wibmo.setting.UserProfileApi.fetchUserProfile(ctx);
        profile.setFirstName("Venkatalakshmi"); // the user's name, longer than the dashboard's limit
        com.meltelix.wibmo.setting.UserProfileApi.updateUserProfile2(ctx, profile);
        WibmoApi.loginWithPassword(ctx, "1234", com.meltelix.wibmo.core.android.image.BankLogoHelper.resolveProgramId(ctx)); // the next login
        DashboardS6Activity home = WalletLogin.track(Robolectric.buildActivity(DashboardS6Activity.class).setup());
        int limit = home.getResources().getInteger(R.integer.dashboard_name_length_limit_for_hort_balance);
        assertEquals("Venkatalakshmi".substring(0, limit - 3) + "...", ((android.widget.TextView) home.findViewById(R.id.main_hi_name_value)).getText().toString());
        android.widget.LinearLayout balance = ((com.meltelix.wibmo.wallet.account.DashboardBalanceOnlyFragment) home.getSupportFragmentManager()
                .findFragmentById(R.id.balanceFragment)).balanceViewLayout;
        assertEquals(android.widget.LinearLayout.VERTICAL, balance.getOrientation());
    }

    @Test
    public void aShoppingTileOpensItsDashItemOnceTheItemsHaveLoaded() throws Exception {
        WalletLogin.login();
        android.support.v4.app.FragmentActivity host = WalletLogin.track(Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup());
        com.meltelix.wibmo.wallet.other.dash.ShoppingFragment shopping = new com.meltelix.wibmo.wallet.other.dash.ShoppingFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shopping).commitNow();
        WalletLogin.settle(true); // the dash items' load has ended
        shopping.getView().findViewById(R.id.ll_travel).performClick();
        android.content.Intent open = org.robolectric.Shadows.shadowOf(host).getNextStartedActivity();
        assertEquals("Travel", open == null ? null : open.getStringExtra("categorytitle"));
    }

    @Test
    public void aBalanceRefreshWithNoFetchDueRunsItsCallback() throws Exception {
        Context ctx = WalletLogin.login();
        WibmoApi.fetchAccountBalance(ctx);
        DashboardS6Activity home = WalletLogin.track(Robolectric.buildActivity(DashboardS6Activity.class).setup());
        WalletLogin.settle(true);
        UserSession.setHistoryCacheFresh(false); // the balance is current: the refresh only redraws it
        BalanceOnlyFragment balance = (BalanceOnlyFragment) home.getSupportFragmentManager().findFragmentById(R.id.balanceFragment);
        int[] runs = {0};
        balance.refreshBalanceWithCallback(null, () -> runs[0]++);
        assertEquals(1, runs[0]);
    }

    /** Notes each shown view with a click listener that has no size. */
    private static void unseen(android.view.View v, StringBuilder failed) {
        if (!v.isShown()) return;
        if (v.hasOnClickListeners() && (v.getWidth() == 0 || v.getHeight() == 0)) failed.append(v.getResources().getResourceEntryName(v.getId())).append(" is 0 px\n");
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) unseen(((android.view.ViewGroup) v).getChildAt(i), failed);
    }
}
