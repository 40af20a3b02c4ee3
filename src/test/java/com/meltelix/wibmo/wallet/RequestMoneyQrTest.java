package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyMakeQRCodeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class RequestMoneyQrTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void requestedAmountIsShownAsAQrThatDecodesToThePayLink() throws Exception {
        Context ctx = WalletLogin.login();
        Activity home = WalletLogin.home(ctx);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.ac_wallet_req_money, 0);
        LoadMoneyMakeQRCodeActivity request = WalletLogin.next(home, LoadMoneyMakeQRCodeActivity.class);
        ((TextView) request.findViewById(R.id.lm_mkqr_amount_value)).setText("75");
        ((TextView) request.findViewById(R.id.lm_mkqr_td_value)).setText("Concert tickets");
        ((RadioButton) request.findViewById(R.id.lm_mkqr_type_cash)).setChecked(true);
        com.meltelix.wibmo.setting.SettingsHost.phone(request, "request-money");
        request.findViewById(R.id.lm_mqrbBtn).performClick();
        ShowQRCodeActivity shown = WalletLogin.next(request, ShowQRCodeActivity.class);
        com.meltelix.wibmo.setting.SettingsHost.phone(shown, "request-money-qr");

        Bitmap image = ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.image)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        String link = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))),
                java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        assertTrue(link, link.equals(shown.getIntent().getStringExtra("qrData")) && link.startsWith("http://127.0.0.1:18080/post/r/"));
        // the short link leads to a payment of the amount to this account
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(link).openConnection();
        c.setInstanceFollowRedirects(false);
        String to = c.getHeaderField("Location") + " " + c.getResponseCode();
        assertTrue(to, to.contains("amount=75.00") && to.contains("to=510000000001"));
    }
}
