package com.meltelix.wibmo.core.android.qco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.login.LoginTest;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class QcoDataShareTest {
    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    static Intent nextStarted(Application app) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    /** The latest alert's or toast's text, to tell why a step stopped. */
    static String shown() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.TextView t = d == null ? null : d.findViewById(android.R.id.message);
        return t != null ? "alert: " + t.getText() : "toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    /** A scanned data-share QR opens the checkout pages; refused without the CVV, submitted with it, the merchant gets the data and the link is spent. */
    @Test
    public void aScannedCheckoutIsSharedWithTheMerchant() throws Exception {
        Application app = LoginTest.loggedIn();

        WalletActivityV2 home = Robolectric.buildActivity(WalletActivityV2.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        String url = app.getString(R.string.qco_startswith_url) + "QC1001";
        home.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", url).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        Intent qcoHome = nextStarted(app);
        assertNotNull("the scan opened nothing: " + shown(), qcoHome);
        assertEquals(QCOHomeActivity.class.getName(), qcoHome.getComponent().getClassName());

        QCOHomeActivity pages = Robolectric.buildActivity(QCOHomeActivity.class, qcoHome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // submit and cancel show in the screen's action bar at phone size
        android.view.View bar = com.meltelix.wibmo.setting.SettingsHost.phone(pages, "qco-home");
        android.view.View submitItem = bar.findViewById(R.id.menu_submit), cancelItem = bar.findViewById(R.id.menu_cancel);
        org.junit.Assert.assertTrue(submitItem.getWidth() > 20 && submitItem.getHeight() > 20 && cancelItem.getWidth() > 20);
        submitItem.performClick();
        for (int i = 0; i < 50 && org.robolectric.shadows.ShadowToast.shownToastCount() == 0; i++) Thread.sleep(20); // toasts show on their own thread
        assertEquals("Please enter CVV2/CVC2!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        ((EditText) pages.findViewById(R.id.pi_data_cvv_input)).setText("123");
        submitItem.performClick();
        Intent submit = nextStarted(app);
        assertNotNull("submit went nowhere: " + shown(), submit);
        QCOFinalActivity done = Robolectric.buildActivity(QCOFinalActivity.class, submit).setup().get();
        for (int i = 0; i < 100 && done.findViewById(R.id.fl_btnClose) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertNotNull("the checkout was not shared: " + shown(), done.findViewById(R.id.fl_btnClose));
        // drawn as both slide-ins end (the first view, which the close view replaced, is still drawn while its slide-in runs)
        ((android.view.View) done.findViewById(R.id.fl_btnClose).getParent()).clearAnimation();
        ((android.view.ViewGroup) done.findViewById(android.R.id.content)).clearDisappearingChildren();
        com.meltelix.wibmo.setting.SettingsHost.phone(done, "qco-final");
        org.junit.Assert.assertFalse(pages.isFinishing());
        cancelItem.performClick();
        org.junit.Assert.assertTrue(pages.isFinishing());
        // the stand-in recorded it: scanned again, the request is done
        org.robolectric.shadows.ShadowDialog.reset();
        home.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", url));
        for (int i = 0; i < 100 && org.robolectric.shadows.ShadowDialog.getLatestDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("alert: We are sorry, looks like your URL has expired!", shown());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /** A shopper with no gender on file (the app's registration asks none) sees the checkout pages, the gender shown as not available. */
    @Test
    public void aShopperWithNoGenderOnFileSeesTheCheckout() throws Exception {
        Application app = LoginTest.loggedIn();
        WalletActivityV2 home = Robolectric.buildActivity(WalletActivityV2.class).setup().get();
        shadowOf(app).clearNextStartedActivities();
        home.onActivityResult(49374, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", app.getString(R.string.qco_startswith_url) + "QC1002"));
        Intent qcoHome = nextStarted(app);
        assertNotNull("the scan opened nothing: " + shown(), qcoHome);
        QCOCheckoutReq req = (QCOCheckoutReq) qcoHome.getSerializableExtra("QCOCheckoutReq");
        req.userData.personalInformation.gender = null;
        qcoHome.putExtra("QCOCheckoutReq", req);

        QCOHomeActivity pages = Robolectric.buildActivity(QCOHomeActivity.class, qcoHome).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String summary = ((android.widget.TextView) pages.findViewById(R.id.pi_data_summery)).getText().toString();
        org.junit.Assert.assertTrue(summary, summary.startsWith("(" + app.getString(R.string.label_na) + ","));
    }
}
