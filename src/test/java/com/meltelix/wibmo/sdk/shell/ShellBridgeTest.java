package com.meltelix.wibmo.sdk.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** A web module in the app's shell asks the app, through its JS bridge, for the signed customer details. */
@RunWith(RobolectricTestRunner.class)
public class ShellBridgeTest {

    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void pageGetsTheServerSignedCustomerInfoBack() throws Exception {
        Context ctx = SettingsHost.login();
        // as the partner club opens a shell merchant
        Intent open = new Intent(ctx, GenericIAPShellActivity.class).putExtra("page_title", "Book Nook")
                .putExtra("url_to_post", "http://127.0.0.1:18080/web/shell/booknook").putExtra("use_load_url", "false")
                .putExtra("on_back_go_back_on_webview", "true");
        GenericIAPShellActivity shell = Robolectric.buildActivity(GenericIAPShellActivity.class, open).setup().get();
        final ShadowWebView web = shadowOf(shell.webView);

        // Robolectric's WebView runs no script: call the bridge object as the page's script would
        WibmoAppShellJavaScriptInterface bridge = (WibmoAppShellJavaScriptInterface) web.getJavascriptInterface("WibmoApp");
        bridge.getValidatedCustomerInfo("M2001", "s4lt", "onCustomer");
        SettingsHost.await("the page's callback", () -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().startsWith("javascript:try{onCustomer('"));
        String js = web.getLastLoadedUrl();
        assertTrue(js, js.contains("message_hash=") && js.contains("is_loggedin=true"));
    }
}
