package com.meltelix.wibmo.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.fcm.MyFcmListenerService;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.notification.GenericNotificationData;
import com.meltelix.wibmo.wallet.notification.NotificationCache;
import com.meltelix.wibmo.wallet.notification.SavedNotificationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** Saved notifications and the maintenance screen, both reached from the home. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class NotificationsTest {
    @After
    public void logout() {
        RemoteConfigFlags.remoteConfig.setDefaults(Collections.singletonMap("is_wallet_under_maintenance", (Object) false), RemoteConfigFlags.NAMESPACE);
        WalletLogin.logout();
    }

    @Test
    public void receivedNotificationIsListedUnderSavedNotifications() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        Intent message = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("from", "1234567890")
                .putExtra("action", "NotifyGeneric")
                .putExtra("ticker", "Cashback")
                .putExtra("title", "Cashback credited")
                .putExtra("detail", "Rs 50 cashback is in your wallet");
        Robolectric.buildService(MyFcmListenerService.class, message).create().startCommand(0, 1);

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ac_notification_img, 0);
        SavedNotificationActivity saved = WalletLogin.next(home, SavedNotificationActivity.class);
        WalletLogin.await("the saved notification", () -> WalletLogin.text(saved.findViewById(R.id.notificationList)).contains("Cashback credited"));
        com.meltelix.wibmo.setting.SettingsHost.phone(saved, "notifications");
    }

    /** Deleting while the list shows one type reloads it from the cache: the deleted notification goes. */
    @Test
    public void notificationDeletedUnderATypeFilterLeavesTheList() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        for (String title : new String[] {"Cashback credited", "Bill due"}) { // saved as GcmHandler saves a NotifyGeneric
            GenericNotificationData gnd = new GenericNotificationData();
            gnd.action = "NotifyGeneric";
            gnd.title = title;
            gnd.detail = "About: " + title;
            gnd.time = new java.util.Date();
            NotificationCache.saveNotification(ctx, gnd);
        }
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ac_notification_img, 0);
        SavedNotificationActivity saved = WalletLogin.next(home, SavedNotificationActivity.class);
        android.view.ViewGroup list = saved.findViewById(R.id.notificationList);
        WalletLogin.await("both notifications", () -> WalletLogin.text(list).contains("Bill due"));
        ((android.widget.Spinner) saved.findViewById(R.id.notificationTypeSpinner)).setSelection(1); // Generic Notifications
        WalletLogin.await("the filtered list", () -> WalletLogin.text(list).contains("Bill due"));

        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(saved);
        saved.onCreateOptionsMenu(menu);
        saved.onPrepareOptionsMenu(menu);
        saved.onOptionsItemSelected(menu.findItem(R.id.menu_clear_cache)); // Select
        WalletLogin.await("the check boxes", () -> list.findViewById(R.id.selectNotification).getVisibility() == android.view.View.VISIBLE);
        for (int i = 0; i < list.getChildCount(); i++)
            if (WalletLogin.text(list.getChildAt(i)).contains("Cashback credited"))
                ((android.widget.CheckBox) list.getChildAt(i).findViewById(R.id.selectNotification)).setChecked(true);
        saved.onOptionsItemSelected(menu.findItem(R.id.menu_clear_cache)); // Delete
        WalletLogin.await("the list without it", () -> !WalletLogin.text(list).contains("Cashback credited"));
        WalletLogin.await("the one left", () -> WalletLogin.text(list).contains("Bill due"));
    }

    @Test
    public void walletUnderMaintenanceOpensTheTryLaterScreen() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        // the remote configuration turns maintenance on
        RemoteConfigFlags.remoteConfig.setDefaults(Collections.singletonMap("is_wallet_under_maintenance", (Object) true), RemoteConfigFlags.NAMESPACE);
        home.findViewById(R.id.ll_wallet).performClick();
        TryLaterActivity later = WalletLogin.next(home, TryLaterActivity.class);
        com.meltelix.wibmo.setting.SettingsHost.phone(later, "try-later"); // it tells why, at phone size
        org.junit.Assert.assertTrue(WalletLogin.text(later.findViewById(R.id.activity_content)).contains(ctx.getString(R.string.label_try_later)));
    }
}
