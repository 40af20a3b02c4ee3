package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.wallet.WalletServer;

/** Deleting the account from settings: the PIN is checked, then the account is gone and the user logged out. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class DeleteAccountTest {
    private static final String MOBILE = "9123456780"; // the seed's second user, not the one the other tests use

    @After
    public void restore() {
        SettingsHost.logout();
        WalletServer.stop(); // the next start loads the seed again, the deleted user with it
    }

    @Test
    public void theAccountIsDeletedWithTheRightPin() throws Exception {
        final Context context = SettingsHost.login(MOBILE, "4321");
        final DeleteAccountActivity screen = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        final EditText pin = screen.findViewById(R.id.main_pwd_edit);

        screen.findViewById(R.id.main_btnSave).performClick();
        SettingsHost.await("the blank PIN refused", () -> screen.getString(R.string.label_current_pin_blank).equals(ShadowToast.getTextOfLatestToast()));

        pin.setText("9999");
        SettingsHost.phone(screen, "delete-account");
        screen.findViewById(R.id.main_btnSave).performClick();
        SettingsHost.await("the server's refusal", () -> "Incorrect PIN".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.isFinishing());

        pin.setText("4321");
        screen.findViewById(R.id.main_btnSave).performClick();
        SettingsHost.await("the deletion confirmed", () -> screen.getString(R.string.label_account_will_be_deleted).equals(ShadowToast.getTextOfLatestToast()));
        SettingsHost.await("logged out, back to the start", () -> shadowOf(screen).peekNextStartedActivity() != null);
        try {
            WibmoApi.loginWithPassword(context, "4321", SettingsHost.PROGRAM);
            fail("the deleted account could still log in");
        } catch (Exception refused) {
            // no such user any more
        }
    }

    @Test
    public void theScreenAnswersWhileTheDeletionNoticeShows() throws Exception {
        SettingsHost.login(MOBILE, "4321");
        final DeleteAccountActivity screen = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.main_pwd_edit)).setText("4321");
        screen.findViewById(R.id.main_btnSave).performClick();
        String notice = screen.getString(R.string.label_account_will_be_deleted);
        long longest = 0; // the longest the main thread stayed busy at a time
        for (int i = 0; i < 600 && !notice.equals(ShadowToast.getTextOfLatestToast()); i++) {
            long start = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idle();
            longest = Math.max(longest, System.nanoTime() - start);
            Thread.sleep(50);
        }
        assertEquals(notice, ShadowToast.getTextOfLatestToast());
        assertTrue("the screen froze for " + longest / 1000000 + " ms", longest < 5000L * 1000000);
        SettingsHost.await("logged out, back to the start", () -> shadowOf(screen).peekNextStartedActivity() != null);
    }
}
