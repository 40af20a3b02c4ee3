package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;

import com.meltelix.wibmo.setting.masterpass.MasterpassSettingsShellActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Masterpass settings: the wallet signs the user on to Masterpass and posts them to the page the server names. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(shadows = MasterpassTest.PostingWebView.class)
public class MasterpassTest {

    /** Robolectric's WebView keeps no record of a POST: this one does. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        public String postedUrl;
        public byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }
    }

    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void settingsOpenMasterpassSignedOn() throws Exception {
        SettingsHost.login();
        SettingActivity hub = Robolectric.buildActivity(SettingActivity.class).setup().get();
        hub.findViewById(com.meltelix.wibmo.hdfc.R.id.button_masterpass_settings).performClick();
        Intent open = SettingsHost.nextStarted(hub);
        assertEquals(MasterpassSettingsShellActivity.class.getName(), open.getComponent().getClassName());

        MasterpassSettingsShellActivity shell = Robolectric.buildActivity(MasterpassSettingsShellActivity.class, open).setup().get();
        final PostingWebView web = Shadow.extract(shell.webView);
        SettingsHost.await("the sign-on post", () -> web.postedUrl != null);
        assertTrue(web.postedUrl, web.postedUrl.startsWith("http://127.0.0.1:18080/web/shell/masterpass?sso="));
        assertTrue(new String(web.postedData, "UTF-8").contains("wibmo_account_num="));
        SettingsHost.phone(shell, "masterpass");
    }
}
