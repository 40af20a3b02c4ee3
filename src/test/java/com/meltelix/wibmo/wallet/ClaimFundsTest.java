package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** A fund sent to the user's e-mail before they had the wallet is claimed with its code, from the settings; a wrong code is refused. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ClaimFundsTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed's unclaimed fund again
    }


    @Test
    public void claimingAFundWithItsCodeAddsItToTheBalance() throws Exception {
        WalletServer.stop();
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        double before = WalletLogin.balance(ctx);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ac_setting_img, 0);
        SettingActivity settings = WalletLogin.next(home, SettingActivity.class);
        settings.findViewById(R.id.button_unclaimedfunds).performClick();
        UnclaimedListActivity unclaimed = WalletLogin.next(settings, UnclaimedListActivity.class);
        ListView funds = unclaimed.findViewById(R.id.txnListView);
        WalletLogin.position(funds, "Concert tickets");
        com.meltelix.wibmo.setting.SettingsHost.phone(unclaimed, "claim-list");
        // the row's own click listener opens the claim
        funds.getAdapter().getView(WalletLogin.position(funds, "Concert tickets"), null, funds).performClick();
        ClaimFundsActivity claim = WalletLogin.next(unclaimed, ClaimFundsActivity.class);
        assertTrue(WalletLogin.text(claim.getWindow().getDecorView()).contains("Ravi Kumar"));

        // no code: refused before any call
        claim.findViewById(R.id.lm_cfBtn).performClick();
        WalletLogin.await("the refusal", () -> ctx.getString(R.string.error_code_missing).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, WalletLogin.balance(ctx), 0.001);
        // a wrong code (the real one has six digits): the bank's refusal is shown, the screen stays, nothing is credited
        ((TextView) claim.findViewById(R.id.lm_mkqr_ccode_value)).setText("12345");
        claim.findViewById(R.id.lm_cfBtn).performClick();
        WalletLogin.await("the wrong code's refusal", () -> "Invalid confirmation code".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(claim.isFinishing());
        com.meltelix.wibmo.setting.SettingsHost.phone(claim, "claim-funds");
        assertEquals(before, WalletLogin.balance(ctx), 0.001);

        ((TextView) claim.findViewById(R.id.lm_mkqr_ccode_value)).setText(WalletServer.lastCode("asha@example.com"));
        claim.findViewById(R.id.lm_cfBtn).performClick();
        WalletLogin.await("the claim", claim::isFinishing);
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(claim).getResultCode());
        WalletLogin.back(unclaimed, claim);
        assertTrue(unclaimed.isFinishing());
        assertEquals(before + 75, WalletLogin.balance(ctx), 0.001);
    }
}
