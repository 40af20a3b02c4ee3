package com.meltelix.wibmo.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.LoadMoneyRes;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyDetailActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyListSelectActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyListSourceActivity;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyStatusActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class LoadMoneyTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    /**
     * Robolectric's WebView loads nothing: play the browser. Post the app's form to the card bank's page, answer its
     * one-time password, and hand the page that returns to the app's HTMLOUT interface, as the script at the
     * return URL does.
     */
    static void passBanksPage(Activity detail) throws Exception {
        WebView web = detail.findViewById(R.id.web_view);
        WalletLogin.await("the bank's page", () -> web.getVisibility() == View.VISIBLE && web.getTag() != null);
        Map<String, String> req = ((FundInput) web.getTag()).getExtraReqData();
        StringBuilder form = new StringBuilder();
        for (int k = 0; k < Integer.parseInt(req.get("formFieldCount")); k++) {
            String[] kv = req.get("formField" + k).split("\\|");
            form.append(kv[0].substring(5)).append('=').append(URLEncoder.encode(kv[1].substring(6), "UTF-8")).append('&');
        }
        URL bank = new URL(req.get("formActionUrl"));
        Matcher verify = Pattern.compile("action=\"([^\"]+)\"").matcher(post(bank, form.toString()));
        if (!verify.find()) throw new AssertionError("no form on the bank's page");
        String page = post(new URL(bank, verify.group(1)), "otp=" + stubs.wallet.WalletServer.lastCode(WalletLogin.MOBILE));
        Object js = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method processHtml = js.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(js, page);
    }

    private static String post(URL url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void topUpFromASavedCardRaisesTheBalance() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        double before = Double.parseDouble(UserSession.getAvailableBalance().replace(",", ""));
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        wallet.findViewById(R.id.ab_loadmoney_img).performClick();
        LoadMoneyListSourceActivity source = WalletLogin.next(wallet, LoadMoneyListSourceActivity.class);
        WalletLogin.tap(source.findViewById(R.id.loadMoneySrcGridview), "Cards");
        LoadMoneyListSelectActivity select = WalletLogin.next(source, LoadMoneyListSelectActivity.class);
        WalletLogin.tap(select.findViewById(R.id.moneyListSelectView), "0004");
        com.meltelix.wibmo.setting.SettingsHost.phone(select, "loadmoney-cards");
        LoadMoneyDetailActivity detail = WalletLogin.next(select, LoadMoneyDetailActivity.class);
        WalletLogin.await("the card form", () -> "Done".equals(detail.findViewById(R.id.loadMoneyDetailTableLayout).getTag()));
        // alias (the card's name), CVV, amount
        ((TextView) detail.findViewById(1050)).setText("123");
        ((TextView) detail.findViewById(1100)).setText("300");
        com.meltelix.wibmo.setting.SettingsHost.phone(detail, "loadmoney-card");
        WalletLogin.clickText(detail.findViewById(R.id.loadMoneyDetailTableLayout), ctx.getString(R.string.label_add_money));
        passBanksPage(detail);
        LoadMoneyStatusActivity status = WalletLogin.next(detail, LoadMoneyStatusActivity.class);
        WalletLogin.await("the status", () -> status.findViewById(R.id.lm_status_btnOkay).hasOnClickListeners());
        com.meltelix.wibmo.setting.SettingsHost.phone(status, "loadmoney-status");
        status.findViewById(R.id.lm_status_btnOkay).performClick();
        WalletLogin.back(detail, status);
        WalletLogin.back(select, detail);
        WalletLogin.back(source, select);
        WalletLogin.back(wallet, source);
        String after = String.format(java.util.Locale.US, "%.2f", before + 300);
        WalletLogin.await("the higher balance", () -> WalletLogin.text(wallet.getWindow().getDecorView()).contains(after));
    }

    @Test
    public void aStatusScreenOpenedAfterOneLeftBeforeDrawingDrawsItsResult() throws Exception {
        Context ctx = WalletLogin.login();
        LoadMoneyRes res = new LoadMoneyRes();
        res.setAction(4);
        res.setAmount("300.00");
        res.setRef("LM1");
        Intent intent = new Intent(ctx, LoadMoneyStatusActivity.class).putExtra("wibmo.wallet.loadmoney.LoadMoneyRes", res);
        rx.schedulers.TestScheduler slow = new rx.schedulers.TestScheduler(); // the first screen's rows wait, as on a slow phone
        rx.plugins.RxJavaHooks.setOnIOScheduler(io -> slow);
        try {
            Robolectric.buildActivity(LoadMoneyStatusActivity.class, intent).setup().pause().stop().destroy(); // the user leaves at once
        } finally {
            rx.plugins.RxJavaHooks.setOnIOScheduler(null);
        }
        LoadMoneyStatusActivity status = WalletLogin.track(Robolectric.buildActivity(LoadMoneyStatusActivity.class, intent).setup());
        WalletLogin.await("the status", () -> status.findViewById(R.id.lm_status_btnOkay).hasOnClickListeners());
    }

    /** The card bank's page comes with an untrusted certificate: the user is told, and the page is not opened, whichever answer is tapped first. */
    @Test
    public void banksPageWithAnUntrustedCertificateIsNotOpened() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        wallet.findViewById(R.id.ab_loadmoney_img).performClick();
        LoadMoneyListSourceActivity source = WalletLogin.next(wallet, LoadMoneyListSourceActivity.class);
        WalletLogin.tap(source.findViewById(R.id.loadMoneySrcGridview), "Cards");
        LoadMoneyListSelectActivity select = WalletLogin.next(source, LoadMoneyListSelectActivity.class);
        WalletLogin.tap(select.findViewById(R.id.moneyListSelectView), "0004");
        LoadMoneyDetailActivity detail = WalletLogin.next(select, LoadMoneyDetailActivity.class);
        WalletLogin.await("the card form", () -> "Done".equals(detail.findViewById(R.id.loadMoneyDetailTableLayout).getTag()));
        ((TextView) detail.findViewById(1050)).setText("123");
        ((TextView) detail.findViewById(1100)).setText("300");
        WalletLogin.clickText(detail.findViewById(R.id.loadMoneyDetailTableLayout), ctx.getString(R.string.label_add_money));
        WebView web = detail.findViewById(R.id.web_view);
        WalletLogin.await("the bank's page", () -> web.getVisibility() == View.VISIBLE && web.getTag() != null);
        Map<String, String> req = ((FundInput) web.getTag()).getExtraReqData();
        String bank = req.get("formActionUrl");

        final boolean[] proceeded = {false};
        final boolean[] cancelled = {false};
        android.webkit.SslErrorHandler handler = new android.webkit.SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { cancelled[0] = true; }
        };
        android.net.http.SslCertificate cert = new android.net.http.SslCertificate("127.0.0.1", "an unknown authority",
                new java.util.Date(), new java.util.Date(System.currentTimeMillis() + 86400000L));
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
                new android.net.http.SslError(android.net.http.SslError.SSL_UNTRUSTED, cert, bank));
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        org.junit.Assert.assertTrue(dialog.isShowing());
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertFalse("the page was opened over an untrusted certificate", proceeded[0]);
        org.junit.Assert.assertTrue(cancelled[0]);
    }
}
