package com.meltelix.wibmo.sdk.inapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.AdditionalUserInputData;
import com.meltelix.wibmo.sdk.inapp.pojo.CardInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.DeviceInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.KeyValue;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.TransactionInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayAuthResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.setting.SettingsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubs.wallet.WalletServer;

/** In-app payments that need more than one tap: a logged-out 2FA, a new card's OTP and a saved card's bank page, as the server asks. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class InAppMoreStepsTest {

    private static TransactionInfo txn(String amount, String merTxnId) {
        TransactionInfo ti = new TransactionInfo();
        ti.setTxnAmount(amount);
        ti.setTxnFormattedAmount("Rs " + amount);
        ti.setTxnCurrency("356");
        ti.setMerTxnId(merTxnId);
        return ti;
    }

    private static MerchantInfo merchant() {
        MerchantInfo mi = new MerchantInfo();
        mi.setMerId("M2001");
        mi.setMerName("City Electricity");
        mi.setMerCountryCode("IN");
        return mi;
    }

    /** A merchant's 2FA request for 9900 that asks for the wallet card ("-1"). */
    private static W2faInitRequest walletCard2fa(String merchantTxnId) {
        W2faInitRequest req = new W2faInitRequest();
        req.setTransactionInfo(txn("9900", merchantTxnId));
        req.setMerchantInfo(merchant());
        DeviceInfo device = new DeviceInfo();
        device.setWibmoSdkVersion("2.0");
        req.setDeviceInfo(device);
        CardInfo walletCard = new CardInfo();
        walletCard.setCardId("-1");
        req.setCardInfo(walletCard);
        return req;
    }

    /** The merchant app's own SDK starts a 2FA at the IAP domain before it hands the wallet the intent. */
    private static W2faInitResponse merchantInit2fa(Context ctx, W2faInitRequest req) throws Exception {
        Request post = new Request.Builder().url(ctx.getString(R.string.iap_domain_to_post) + "/v2/in/txn/iap/w2fa/init")
                .post(RequestBody.create(MediaType.parse("application/json"), new Gson().toJson(req))).build();
        try (Response r = new OkHttpClient().newCall(post).execute()) {
            return new Gson().fromJson(r.body().string(), W2faInitResponse.class);
        }
    }

    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void loggedOut2faSignsInThenApprovesWithTheWalletCard() throws Exception {
        Context ctx = SettingsHost.login();
        SettingsHost.logout(); // the session has ended since; the user name stays on the phone
        W2faInitRequest req = walletCard2fa("MT-2FA");
        W2faInitResponse res = merchantInit2fa(ctx, req);
        Intent fromMerchant = new Intent().putExtra("W2faInitRequest", req).putExtra("W2faInitResponse", res);

        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, fromMerchant).setup().get();
        ShadowActivity.IntentForResult loginStart = InAppSteps.awaitStartedForResult(inApp, "the login screen");
        assertEquals(InAppLogin.class.getName(), loginStart.intent.getComponent().getClassName());
        assertEquals(24671, loginStart.requestCode);

        InAppLogin login = Robolectric.buildActivity(InAppLogin.class, loginStart.intent).setup().get();
        ((TextView) login.findViewById(R.id.main_pwd_edit)).setText(SettingsHost.PIN);
        SettingsHost.phone(login, "inapp-login");
        final ShadowActivity loginShadow = shadowOf(login);
        loginShadow.clearNextStartedActivities();
        login.findViewById(R.id.approve_textbutton).performClick();
        SettingsHost.await("the confirm screen after login", () -> loginShadow.peekNextStartedActivity() != null);
        Intent confirmStart = loginShadow.getNextStartedActivity();
        assertEquals(InAppConfirm.class.getName(), confirmStart.getComponent().getClassName());

        final InAppConfirm confirm = Robolectric.buildActivity(InAppConfirm.class, confirmStart).setup().get();
        InAppSteps.approve(confirm, R.id.txn_rl_select_card);
        SettingsHost.await("the 2FA's answer", confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        // the confirm screen's result reaches the in-app screen (login forwarded it)
        shadowOf(inApp).receiveResult(loginStart.intent, Activity.RESULT_OK, shadowOf(confirm).getResultIntent());
        assertTrue(inApp.isFinishing());
        Intent back = shadowOf(inApp).getResultIntent();
        assertEquals("000", back.getStringExtra("ResCode"));
        assertEquals(res.getWibmoTxnId(), back.getStringExtra("WibmoTxnId"));
        assertNotNull(back.getStringExtra("MsgHash"));
    }

    @Test
    public void twoFaWhoseSessionEndedTellsTheMerchantWhichTransaction() throws Exception {
        Context ctx = SettingsHost.login();
        W2faInitRequest req = walletCard2fa("MT-2FA-EXPIRED");
        W2faInitResponse res = merchantInit2fa(ctx, req);
        Intent fromMerchant = new Intent().putExtra("W2faInitRequest", req).putExtra("W2faInitResponse", res);

        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, fromMerchant).setup().get();
        ShadowActivity.IntentForResult confirmStart = InAppSteps.awaitStartedForResult(inApp, "the confirm screen");
        assertEquals(InAppConfirm.class.getName(), confirmStart.intent.getComponent().getClassName());
        final InAppConfirm confirm = Robolectric.buildActivity(InAppConfirm.class, confirmStart.intent).setup().get();
        com.meltelix.wibmo.core.WibmoApi.logoutUser(ctx); // the session ends on the server while the screen is open
        InAppSteps.approve(confirm, R.id.txn_rl_select_card);
        SettingsHost.await("the 2FA's answer", confirm::isFinishing);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirm).getResultCode());
        Intent result = shadowOf(confirm).getResultIntent();
        assertEquals("051", result.getStringExtra("ResCode"));
        assertEquals(res.getWibmoTxnId(), result.getStringExtra("WibmoTxnId"));
    }

    private static CardInfo newCard() {
        CardInfo card = new CardInfo(); // the merchant names the card to pay with
        card.setCardnumber("4111111111111111");
        card.setExpiryMM("11");
        card.setExpiryYYYY("2031");
        card.setNameOnCard("ASHA RAO");
        return card;
    }

    /** The app's own payment of a merchant transaction with the given card, approved on the confirm screen. */
    private static InAppConfirm approvedPayment(CardInfo card, String merTxnId, int cardView) throws Exception {
        WPayInitRequest req = new WPayInitRequest();
        req.setTransactionInfo(txn("25000", merTxnId));
        req.setMerchantInfo(merchant());
        req.setCardInfo(card);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        WibmoSDK.startForInApp(caller, req);
        Intent pay = InAppSteps.awaitStartedForResult(caller, "the payment screen").intent;
        InAppActivity inApp = Robolectric.buildActivity(InAppActivity.class, pay).setup().get();
        Intent confirmStart = InAppSteps.awaitStartedForResult(inApp, "the confirm screen").intent;
        InAppConfirm confirm = Robolectric.buildActivity(InAppConfirm.class, confirmStart).setup().get();
        InAppSteps.approve(confirm, cardView);
        return confirm;
    }

    /** Types the texted code (or a wrong one) into the server's OTP form and hands the form's answer back to the confirm screen. */
    private static Intent answerOtpForm(InAppConfirm confirm, boolean rightCode, int expectedResult) throws Exception {
        ShadowActivity.IntentForResult moreStart = InAppSteps.awaitStartedForResult(confirm, "the server's request for more data");
        assertEquals(InAppMoreDataActivity.class.getName(), moreStart.intent.getComponent().getClassName());
        final InAppMoreDataActivity more = Robolectric.buildActivity(InAppMoreDataActivity.class, moreStart.intent).setup().get();
        TextView otp = more.findViewById(R.id.loadMoneyDetailTableLayout).findViewById(1000);
        String code = WalletServer.lastCode(SettingsHost.MOBILE);
        otp.setText(rightCode ? code : code.substring(0, 5) + (char) ('0' + (code.charAt(5) - '0' + 1) % 10));
        SettingsHost.phone(more, "inapp-otp");
        more.findViewById(R.id.approve_textbutton).performClick();
        SettingsHost.await("the payment's answer", more::isFinishing);
        assertEquals(expectedResult, shadowOf(more).getResultCode());
        shadowOf(confirm).receiveResult(moreStart.intent, expectedResult, shadowOf(more).getResultIntent());
        assertTrue(confirm.isFinishing());
        return shadowOf(confirm).getResultIntent();
    }

    @Test
    public void newCardIsPaidAfterTheOtpTheServerAsksFor() throws Exception {
        SettingsHost.login();
        InAppConfirm confirm = approvedPayment(newCard(), "MT-NEW", R.id.txn_ll_new_card);
        Intent result = answerOtpForm(confirm, true, Activity.RESULT_OK);
        assertEquals("000", result.getStringExtra("ResCode"));
        assertEquals("MT-NEW", result.getStringExtra("MerTxnId"));
        assertNotNull(result.getStringExtra("DataPickUpCode"));
    }

    @Test
    public void wrongOtpEndsThePaymentWithTheServersRefusal() throws Exception {
        SettingsHost.login();
        InAppConfirm confirm = approvedPayment(newCard(), "MT-BAD", R.id.txn_ll_new_card);
        Intent result = answerOtpForm(confirm, false, Activity.RESULT_CANCELED);
        assertEquals("001", result.getStringExtra("ResCode"));
        assertEquals("MT-BAD", result.getStringExtra("MerTxnId"));
    }

    /**
     * Passes the bank's page the server asks for (a forged answer when not genuine) and hands its
     * answer back to the confirm screen. Robolectric's WebView loads nothing: the page is fetched as
     * the web view posts to it, then its script and the app's injected script are done by hand.
     */
    private static Intent answerBankPage(InAppConfirm confirm, boolean genuine, int expectedResult) throws Exception {
        return answerBankPage(confirm, genuine, "", expectedResult);
    }

    /** As above, with extra fields put in the bank's form before its PaRes. */
    private static Intent answerBankPage(InAppConfirm confirm, boolean genuine, String extraFields, int expectedResult) throws Exception {
        ShadowActivity.IntentForResult webStart = InAppSteps.awaitStartedForResult(confirm, "the server's request for the bank's page");
        assertEquals(InAppWebDataActivity.class.getName(), webStart.intent.getComponent().getClassName());
        final InAppWebDataActivity web = Robolectric.buildActivity(InAppWebDataActivity.class, webStart.intent).setup().get();
        AdditionalUserInputData asked = ((WPayAuthResponse) webStart.intent.getSerializableExtra("WPayAuthResponse")).getAdditionalUserInputData();
        FormBody.Builder form = new FormBody.Builder();
        for (KeyValue kv : asked.getBrowserKeyValue()) form.add(kv.getId(), kv.getValue());
        String bankPage;
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(asked.getRedirectFormAction()).post(form.build()).build()).execute()) {
            bankPage = r.body().string();
        }
        if (!genuine) bankPage = bankPage.replaceFirst("name=\"PaRes\" value=\"", "name=\"PaRes\" value=\"forged");
        bankPage = bankPage.replaceFirst("<input type=\"hidden\" name=\"PaRes\"", extraFields + "<input type=\"hidden\" name=\"PaRes\"");
        WebView webView = web.findViewById(R.id.web_view);
        SettingsHost.phone(web, "inapp-bank-page");
        shadowOf(webView).getWebViewClient().onPageStarted(webView, asked.getReturnUrl(), null);
        ((InAppWebDataActivity.HtmlJavaScriptInterface) shadowOf(webView).getJavascriptInterface("HTMLOUT")).processHTML(bankPage);
        SettingsHost.await("the payment's answer", web::isFinishing);
        assertEquals(expectedResult, shadowOf(web).getResultCode());
        shadowOf(confirm).receiveResult(webStart.intent, expectedResult, shadowOf(web).getResultIntent());
        assertTrue(confirm.isFinishing());
        return shadowOf(confirm).getResultIntent();
    }

    private static CardInfo savedCard() {
        CardInfo saved = new CardInfo(); // the merchant names the user's saved card
        saved.setCardId("C1001");
        return saved;
    }

    @Test
    public void savedCardIsPaidAfterItsBanksPage() throws Exception {
        SettingsHost.login();
        InAppConfirm confirm = approvedPayment(savedCard(), "MT-3DS", R.id.txn_rl_select_card);
        Intent result = answerBankPage(confirm, true, Activity.RESULT_OK);
        assertEquals("000", result.getStringExtra("ResCode"));
        assertEquals("MT-3DS", result.getStringExtra("MerTxnId"));
    }

    @Test
    public void bankPageWithAnInputWithoutValueIsPaid() throws Exception {
        SettingsHost.login();
        InAppConfirm confirm = approvedPayment(savedCard(), "MT-REMEMBER", R.id.txn_rl_select_card);
        Intent result = answerBankPage(confirm, true, "<input type=\"checkbox\" name=\"remember\"/>", Activity.RESULT_OK);
        assertEquals("000", result.getStringExtra("ResCode"));
    }

    @Test
    public void forgedBankAnswerEndsThePaymentWithTheServersRefusal() throws Exception {
        SettingsHost.login();
        InAppConfirm confirm = approvedPayment(savedCard(), "MT-FORGED", R.id.txn_rl_select_card);
        Intent result = answerBankPage(confirm, false, Activity.RESULT_CANCELED);
        assertEquals("001", result.getStringExtra("ResCode"));
        assertEquals("MT-FORGED", result.getStringExtra("MerTxnId"));
    }
}
