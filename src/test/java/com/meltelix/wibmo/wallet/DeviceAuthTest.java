package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2AccountActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2AccountConfirmActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2NewAccountStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The device-credential gate before a send to a bank account, on a phone with a secure lock screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceAuthTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    /** Logs in on a phone with a secure lock screen and fills the bank send up to its confirm screen. */
    private SendMoney2AccountConfirmActivity confirmScreen(Context ctx) throws Exception {
        KeyguardManager keyguard = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsKeyguardSecure(true);
        shadowOf(keyguard).setIsDeviceSecure(true);
        Activity home = WalletLogin.home(ctx);
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        WalletLogin.tap(wallet.findViewById(R.id.moneyDistGridview), ctx.getString(R.string.label_bank));
        SendMoney2AccountActivity form = WalletLogin.next(wallet, SendMoney2AccountActivity.class);
        SendMoneyTest.fillBankForm(form, "120");
        form.findViewById(R.id.button_send_money).performClick();
        return WalletLogin.next(form, SendMoney2AccountConfirmActivity.class);
    }

    /** The keyguard's confirm screen, started for request code 1 instead of the send. */
    private static android.content.Intent prompt(ShadowActivity shadow) {
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", shadow.getNextStartedActivity().getAction());
        return started.intent;
    }

    private static void sent(Context ctx, SendMoney2AccountConfirmActivity confirm, double before) throws Exception {
        SendMoney2NewAccountStatusActivity status = WalletLogin.next(confirm, SendMoney2NewAccountStatusActivity.class);
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Ravi Kumar"));
        WalletLogin.await("the lower balance", () -> Math.abs(before - 120 - WalletLogin.balance(ctx)) < 0.001);
    }

    @Test
    public void staleSessionSendsOnlyAfterTheDeviceCredential() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        SendMoney2AccountConfirmActivity confirm = confirmScreen(ctx);
        // The token was taken 6 minutes ago, with no activity since (the session keeps no setter for its time).
        java.lang.reflect.Field time = UserSession.class.getDeclaredField("authTokenTime");
        time.setAccessible(true);
        time.setLong(null, System.currentTimeMillis() - 6 * 60 * 1000);
        ShadowActivity shadow = shadowOf(confirm);

        confirm.findViewById(R.id.btnConfirm).performClick();
        shadow.receiveResult(prompt(shadow), Activity.RESULT_CANCELED, null);
        WalletLogin.await("the failure toast", () -> ctx.getString(R.string.error_device_auth_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadow.getNextStartedActivity());

        confirm.findViewById(R.id.btnConfirm).performClick();
        shadow.receiveResult(prompt(shadow), Activity.RESULT_OK, null);
        sent(ctx, confirm, before);
    }

    @Test
    public void freshSessionSendsWithoutAPrompt() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        SendMoney2AccountConfirmActivity confirm = confirmScreen(ctx);
        confirm.findViewById(R.id.btnConfirm).performClick();
        sent(ctx, confirm, before);
    }
}
