package com.meltelix.wibmo.core.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.login.LoginTest;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.AccountCardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CardNotificationTest {
    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what + "; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "; cards: " + UserSession.getLinkedCards() + " dlg " + org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The wallet card number copied to the clipboard is told in a notification, and wiped when that is swiped away. */
    @Test
    public void dismissingTheCardNotificationClearsTheClipboard() throws Exception {
        Application app = LoginTest.loggedIn();

        AccountCardActivity card = Robolectric.buildActivity(AccountCardActivity.class).setup().get();
        await("the wallet card", () -> {
            TextView number = card.findViewById(R.id.pccards_cardview).findViewById(R.id.carddisplay_card);
            return number != null && number.getText().length() > 0;
        });
        card.findViewById(R.id.pccards_cardview).findViewById(R.id.carddisplay_card).performLongClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await("the card notification", () -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals(false, clip.getPrimaryClip().getItemAt(0).getText().toString().isEmpty());

        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.label_card_num_in_clip_brd), String.valueOf(shadowOf(shown).getContentText()));
        assertFalse(String.valueOf(shadowOf(shown).getContentText()).contains("%"));
        assertNotNull(shown.deleteIntent);
        shown.deleteIntent.send();
        await("the clipboard cleared", () -> clip.getPrimaryClip().getItemAt(0).getText().toString().isEmpty());
    }
}
