package com.meltelix.wibmo.wallet.other;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** NetSafe (virtual card) from the drawer: the shell signs the user in at the card site through the wallet's SSO. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(shadows = NetSafeTest.PostingWebView.class)
public class NetSafeTest {
    /** The web view, recording what the page posts to (Robolectric's records only loaded URLs). */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        public static String postedTo;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedTo = url;
        }
    }

    @After
    public void logout() {
        SettingsHost.logout();
        PostingWebView.postedTo = null;
    }

    @Test
    public void drawerOpensTheCardSiteSignedInBySso() throws Exception {
        SettingsHost.login();
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        home.startActivity(new Intent(home, NetSafeShellActivity.class)); // the drawer's virtual card item
        Activity netsafe = Robolectric.buildActivity(NetSafeShellActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SettingsHost.await("the card site", () -> PostingWebView.postedTo != null);
        SettingsHost.phone(netsafe, "netsafe");
        assertTrue(PostingWebView.postedTo, PostingWebView.postedTo.startsWith("http://127.0.0.1:18080/web/shell/netsafe?sso="));
        assertTrue(PostingWebView.postedTo.endsWith("&user=" + UserSession.getUserId()));
    }
}
