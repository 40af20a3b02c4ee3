package com.meltelix.wibmo.core.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.login.LoginTest;
import com.meltelix.wibmo.core.android.reg.HaveInviteActivity;
import com.meltelix.wibmo.core.android.util.GcmHandler;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingActivity;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {
    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    static Intent nextStarted(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** The menus' FAQ opens the program's wdocs document, About shows the version and the chat's about page, Feedback mails support or, for privacy, the policy address. */
    @Test
    public void helpMenusOpenTheFaqAboutAndFeedback() throws Exception {
        Application app = LoginTest.loggedIn();
        Activity home = Robolectric.buildActivity(WalletActivityV2.class).setup().get();
        shadowOf(app).clearNextStartedActivities();

        CoreHelper.handleMenuItem(new RoboMenuItem(R.id.menu_faq), home);
        Intent faq = nextStarted(app);
        assertEquals(DocShellActivity.class.getName(), faq.getComponent().getClassName());
        DocShellActivity doc = Robolectric.buildActivity(DocShellActivity.class, faq).setup().get();
        String url = shadowOf((WebView) doc.findViewById(com.telrovan.R.id.webView)).getLastLoadedUrl();
        assertEquals(faq.getStringExtra("urlToLoad"), url);
        com.meltelix.wibmo.setting.SettingsHost.phone(doc, "doc-shell");
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals("the FAQ document is not served: " + url, 200, c.getResponseCode());

        CoreHelper.handleMenuItem(new RoboMenuItem(R.id.menu_about), home);
        Intent aboutIntent = nextStarted(app);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
        assertEquals(com.meltelix.wibmo.core.ServiceApiClient.getAppVersionName(app), ((TextView) about.findViewById(R.id.fl_main_version)).getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(about, "about");
        // with the chat on, About's menu also opens the chat's about page (about_kiask)
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(about);
        about.onCreateOptionsMenu(menu);
        about.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_kiaskabout).isVisible());
        about.onOptionsItemSelected(new RoboMenuItem(R.id.menu_licenses)); // the licences' dialog (this build's menu has no entry for it)
        com.meltelix.wibmo.setting.SettingsHost.phone(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow(), "about-licenses");
        about.onOptionsItemSelected(menu.findItem(R.id.menu_kiaskabout));
        Intent chatAbout = nextStarted(app);
        assertEquals(com.telrovan.activity.AboutTelroVanActivity.class.getName(), chatAbout.getComponent().getClassName());
        Robolectric.buildActivity(com.telrovan.activity.AboutTelroVanActivity.class, chatAbout).setup();

        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        UiUtils.openFeedback(home);
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, nextStarted(app)).setup().get();
        com.meltelix.wibmo.setting.SettingsHost.phone(feedback, "feedback");
        feedback.findViewById(R.id.feedback_contactus_email).performClick();
        Intent chooser = nextStarted(app);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(app.getString(R.string.support_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(android.util.Patterns.EMAIL_ADDRESS.matcher(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]).matches());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(UserSession.getPcAccountNumber2()));
        feedback.findViewById(R.id.privacy_policy_query).performClick(); // a privacy query mails the policy address
        String policy = ((Intent) nextStarted(app).getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
        assertEquals(app.getString(R.string.policy_email), policy);
        assertTrue(android.util.Patterns.EMAIL_ADDRESS.matcher(policy).matches());
    }

    /** The customer id typed on the bank details screen (from Settings) is kept by the bank and comes back at the next login. */
    @Test
    public void bankCustomerIdIsSaved() throws Exception {
        Application app = LoginTest.loggedIn();
        Activity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        android.view.View entry = settings.findViewById(R.id.button_bank_cust_id);
        assertEquals(android.view.View.VISIBLE, entry.getVisibility());
        entry.performClick();
        CustomerBankDetailsActivity details = Robolectric.buildActivity(CustomerBankDetailsActivity.class, nextStarted(app)).setup().get();
        ((android.widget.RadioButton) details.findViewById(R.id.existing_yes)).setChecked(true);
        details.findViewById(R.id.customerID).requestFocus(); // the user taps the field
        ((EditText) details.findViewById(R.id.customerID)).setText("1234");
        com.meltelix.wibmo.setting.SettingsHost.phone(details, "bank-details");
        details.findViewById(R.id.updateButton).performClick();
        assertTrue("a short id was not refused", !details.isFinishing());
        ((EditText) details.findViewById(R.id.customerID)).setText("CUST4567");
        details.findViewById(R.id.updateButton).performClick();
        for (int i = 0; i < 100 && !details.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(details.isFinishing());
        WibmoApi.loginWithPassword(app, "1234", BankLogoHelper.resolveProgramId(app));
        assertEquals("CUST4567", UserSession.getCustomerId());
        details = Robolectric.buildActivity(CustomerBankDetailsActivity.class, new Intent(app, CustomerBankDetailsActivity.class)).setup().get();
        assertEquals("CUST4567", ((EditText) details.findViewById(R.id.customerID)).getText().toString());
    }

    /** A pushed transaction's notification opens the transaction with its amount and narration. */
    @Test
    public void aTransactionNotificationOpensTheTransaction() throws Exception {
        Application app = LoginTest.loggedIn();
        Bundle push = new Bundle();
        push.putString("action", "TxnNotification");
        push.putString("title", "Paid");
        push.putString("detail", "Paid Rs 120.00 to Book Nook");
        push.putString("amount", "Rs 120.00");
        push.putString("narration", "Book Nook");
        push.putString("td", "books");
        push.putString("txnId", "TX9001");
        GcmHandler.handleMessage(app, push);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(TxnNotifyActivity.class.getName(), open.getComponent().getClassName());
        TxnNotifyActivity txn = Robolectric.buildActivity(TxnNotifyActivity.class, open).setup().get();
        assertEquals("Rs 120.00", ((TextView) txn.findViewById(R.id.txn_notify_amount)).getText().toString());
        assertEquals("Book Nook", ((TextView) txn.findViewById(R.id.txn_notify_narration)).getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(txn, "txn-notify");
    }

    /** A checkout link opened in a browser reaches the wallet home with the link; an invite link the invite screen; another server's link is dropped. */
    @Test
    public void deepLinksRouteToTheirScreens() throws Exception {
        Application app = LoginTest.loggedIn();
        String checkout = app.getString(R.string.qco_startswith_url) + "QC1002";
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(checkout)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(BrowsableActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(BrowsableActivity.class, view).setup();
        Intent routed = nextStarted(app);
        assertEquals(WalletActivityV2.class.getName(), routed.getComponent().getClassName());
        assertEquals(checkout, routed.getStringExtra("url_passed"));

        // a checkout link of another server is not followed
        BrowsableActivity other = Robolectric.buildActivity(BrowsableActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18099/t/QC1002"))).setup().get();
        assertTrue(other.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        Robolectric.buildActivity(BrowsableActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:18080/0/invite?code=AB12"))).setup();
        assertEquals(HaveInviteActivity.class.getName(), nextStarted(app).getComponent().getClassName());
    }
}
