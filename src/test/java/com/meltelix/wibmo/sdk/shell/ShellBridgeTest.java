package com.meltelix.wibmo.sdk.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.exmodules.PayFromWallet;
import com.meltelix.wibmo.setting.MasterpassTest;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** A web module in the app's shell asks the app, through its JS bridges, for the signed customer details and for an in-app payment. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ShellBridgeTest {

    @After
    public void logout() {
        SettingsHost.logout();
    }

    /** The shell, as the partner club opens a shell merchant. */
    private static GenericIAPShellActivity openBookNook(Context ctx) {
        Intent open = new Intent(ctx, GenericIAPShellActivity.class).putExtra("page_title", "Book Nook")
                .putExtra("url_to_post", "http://127.0.0.1:18080/web/shell/booknook").putExtra("use_load_url", "false")
                .putExtra("on_back_go_back_on_webview", "true");
        return Robolectric.buildActivity(GenericIAPShellActivity.class, open).setup().get();
    }

    @Test
    public void pageGetsTheServerSignedCustomerInfoBack() throws Exception {
        GenericIAPShellActivity shell = openBookNook(SettingsHost.login());
        final ShadowWebView web = shadowOf(shell.webView);
        SettingsHost.phone(shell, "shell");

        // Robolectric's WebView runs no script: call the bridge object as the page's script would
        WibmoAppShellJavaScriptInterface bridge = (WibmoAppShellJavaScriptInterface) web.getJavascriptInterface("WibmoApp");
        bridge.getValidatedCustomerInfo("M2001", "s4lt", "onCustomer");
        SettingsHost.await("the page's callback", () -> web.getLastLoadedUrl() != null && web.getLastLoadedUrl().startsWith("javascript:try{onCustomer('"));
        String js = web.getLastLoadedUrl();
        assertTrue(js, js.contains("message_hash=") && js.contains("is_loggedin=true"));
    }

    @Test
    public void aRecreatedShellScreenShowsThePageItWasOn() throws Exception {
        Intent open = openBookNook(SettingsHost.login()).getIntent();
        org.robolectric.android.controller.ActivityController<GenericIAPShellActivity> screen =
                Robolectric.buildActivity(GenericIAPShellActivity.class, open).setup();
        String plans = "http://127.0.0.1:18080/web/shell/booknook-plans";
        shadowOf(screen.get().webView).pushEntryToHistory(plans); // the page moved on

        org.junit.Assert.assertEquals(plans, shadowOf(screen.recreate().get().webView).getLastLoadedUrl());
    }

    @Test
    public void aRecreatedShellTabShowsThePageItWasOn() throws Exception {
        SettingsHost.login();
        org.robolectric.android.controller.ActivityController<android.support.v4.app.FragmentActivity> screen =
                Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup();
        GenericIAPShellFragment shell = new GenericIAPShellFragment();
        shell.setUrl("http://127.0.0.1:18080/web/shell/booknook");
        screen.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, shell, "shell").commitNow();
        String plans = "http://127.0.0.1:18080/web/shell/booknook-plans";
        shadowOf(shell.webView).pushEntryToHistory(plans); // the page moved on

        GenericIAPShellFragment again = (GenericIAPShellFragment) screen.recreate().get().getSupportFragmentManager().findFragmentByTag("shell");
        org.junit.Assert.assertEquals(plans, shadowOf(again.webView).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = MasterpassTest.PostingWebView.class)
    public void pagePaysInTheAppAndGetsTheResultPostedBack() throws Exception {
        GenericIAPShellActivity shell = openBookNook(SettingsHost.login());
        // the page's script calls WibmoIAP.startPay(request, responseUrl)
        Object iap = shadowOf(shell.webView).getJavascriptInterface("WibmoIAP");
        java.lang.reflect.Method startPay = iap.getClass().getMethod("startPay", String.class, String.class);
        startPay.setAccessible(true);
        String back = "http://127.0.0.1:18080/web/shell/booknook-paid";
        startPay.invoke(iap, "{\"transactionInfo\":{\"txnAmount\":\"49900\",\"txnCurrency\":\"356\",\"txnFormattedAmount\":\"Rs 499.00\","
                + "\"merTxnId\":\"BN-17\"},\"merchantInfo\":{\"merId\":\"M2001\",\"merName\":\"Book Nook\",\"merCountryCode\":\"IN\"},"
                + "\"cardInfo\":{\"cardId\":\"-1\"}}", back); // the wallet card, as the merchant names it

        PayFromWallet.approve(shell);
        final MasterpassTest.PostingWebView web = Shadow.extract(shell.webView);
        SettingsHost.await("the result posted to the page", () -> back.equals(web.postedUrl));
        String posted = new String(web.postedData, "UTF-8");
        assertTrue(posted, posted.startsWith("ResCode=000&") && posted.contains("&MerTxnId=BN-17"));
    }
}
