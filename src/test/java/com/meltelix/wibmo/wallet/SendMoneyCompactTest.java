package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.meltelix.wibmo.contacts.ContactsTable;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyStatusActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyV2TabActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.wallet.WalletServer;

/** The compact send-money screen (enable_sendmoney_compact_ui, send_money_var 1): a send to a new contact. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class SendMoneyCompactTest {
    @After
    public void logout() {
        WalletLogin.logout();
        WalletServer.stop(); // the next start loads the seed again, without this test's payments
    }


    @Test
    public void sendToANewContactFromTheTabsLowersTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        double before = WalletLogin.balance(ctx);
        // as UiUtils.openSendMoneyList opens it when the resources select the compact tabs
        Intent intent = new Intent(ctx, SendMoneyV2TabActivity.class).putExtra("emailOrmobile", "both");
        SendMoneyV2TabActivity tabs = WalletLogin.track(Robolectric.buildActivity(SendMoneyV2TabActivity.class, intent).setup());
        ((ViewPager) tabs.findViewById(R.id.pagerSendMoney)).setCurrentItem(2);
        WalletLogin.await("the new contact page", () -> tabs.findViewById(R.id.sendmoney_phone_email) != null);
        ((TextView) tabs.findViewById(R.id.sendmoney_rec_name)).setText("Ravi Kumar");
        ((TextView) tabs.findViewById(R.id.sendmoney_phone_email)).setText("9123456780");
        ((TextView) tabs.findViewById(R.id.sendmoney_amount)).setText("40");
        ((TextView) tabs.findViewById(R.id.sendmoney_txtAmntDesc)).setText("Tea");
        com.meltelix.wibmo.setting.SettingsHost.phone(tabs, "sendmoney-tabs");
        tabs.findViewById(R.id.button_send_money).performClick();
        SendMoneyStatusActivity status = WalletLogin.next(tabs, SendMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> WalletLogin.text(status.getWindow().getDecorView()).contains("Tea"));
        assertEquals(before - 40, WalletLogin.balance(ctx), 0.001);
    }

    /** The screen is rotated, then a contact is added in the contacts app: back on the tabs it is listed. */
    @Test
    public void aContactAddedAfterARotationIsListedOnReturn() throws Exception {
        Context ctx = WalletLogin.login();
        Robolectric.setupContentProvider(ContactsTable.class, ContactsContract.AUTHORITY);
        ContactsTable.addPhoneContact(ctx, "Ravi Kumar", "9123456780");
        Intent intent = new Intent(ctx, SendMoneyV2TabActivity.class).putExtra("emailOrmobile", "both");
        ActivityController<SendMoneyV2TabActivity> screen = Robolectric.buildActivity(SendMoneyV2TabActivity.class, intent).setup();
        WalletLogin.track(screen);
        screen.recreate();
        SendMoneyV2TabActivity tabs = screen.get(); // the contacts page is the one beside the first
        WalletLogin.await("the contacts", () -> WalletLogin.text(tabs.getWindow().getDecorView()).contains("Ravi Kumar"));
        ContactsTable.addPhoneContact(ctx, "Meera Iyer", "9988776655");
        shadowOf(tabs).callOnActivityResult(1001, Activity.RESULT_OK, null); // back from the contacts app
        WalletLogin.await("the added contact", () -> WalletLogin.text(tabs.getWindow().getDecorView()).contains("Meera Iyer"));
    }

    /** The contacts tab brings its search into the bar; typing keeps the contacts whose name holds the text. */
    @Test
    public void contactsAreSearchedOnTheContactsTab() throws Exception {
        Context ctx = WalletLogin.login();
        Robolectric.setupContentProvider(ContactsTable.class, ContactsContract.AUTHORITY);
        ContactsTable.addPhoneContact(ctx, "Ravi Kumar", "9123456780");
        ContactsTable.addPhoneContact(ctx, "Meera Iyer", "9988776655");
        Intent intent = new Intent(ctx, SendMoneyV2TabActivity.class).putExtra("emailOrmobile", "both");
        SendMoneyV2TabActivity tabs = WalletLogin.track(Robolectric.buildActivity(SendMoneyV2TabActivity.class, intent).setup());
        ((ViewPager) tabs.findViewById(R.id.pagerSendMoney)).setCurrentItem(1);
        RecyclerView contacts = tabs.findViewById(R.id.list);
        WalletLogin.await("the contacts", () -> WalletLogin.text(contacts).contains("Meera Iyer"));
        int field = tabs.getResources().getIdentifier("android:id/search_src_text", null, null);
        WalletLogin.await("the search box", () -> tabs.getWindow().getDecorView().findViewById(field) != null);
        ((TextView) tabs.getWindow().getDecorView().findViewById(field)).setText("meera");
        WalletLogin.await("the found contact alone", () -> !WalletLogin.text(contacts).contains("Ravi Kumar"));
        com.meltelix.wibmo.setting.SettingsHost.phone(tabs, "sendmoney-contacts-search");
        assertEquals(1, contacts.getAdapter().getItemCount());
    }

    /** A recent contact stored once with capitals and once without is listed once. */
    @Test
    public void aRecentContactIsListedOnceWhateverItsCase() throws Exception {
        Context ctx = WalletLogin.login();
        WibmoTxn sent = new WibmoTxn();
        sent.remarks = "O";
        sent.callbackUrl = "Ravi Kumar";
        sent.gateway = "Ravi@Example.com";
        WibmoTxn received = new WibmoTxn();
        received.remarks = "I";
        received.walletId = "Ravi Kumar";
        received.authCode = "ravi@example.com";
        UserSession.setRefreshHistory(false);
        UserSession.setTxnHistory(null, new ArrayList<>(Arrays.asList(sent, received)));
        Intent intent = new Intent(ctx, SendMoneyV2TabActivity.class).putExtra("emailOrmobile", "both");
        SendMoneyV2TabActivity tabs = WalletLogin.track(Robolectric.buildActivity(SendMoneyV2TabActivity.class, intent).setup());
        RecyclerView recent = tabs.findViewById(R.id.txnListView);
        WalletLogin.await("the recent contacts", () -> recent.getAdapter() != null);
        com.meltelix.wibmo.setting.SettingsHost.phone(tabs, "sendmoney-recent");
        assertEquals(1, recent.getAdapter().getItemCount());
    }
}
