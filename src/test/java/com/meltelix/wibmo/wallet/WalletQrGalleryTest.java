package com.meltelix.wibmo.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltelix.wibmo.core.android.ui.GalleryIntentActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.mvisa.CardNetworkQRData;
import com.meltelix.wibmo.wallet.mvisa.MVisaMerchantAmountActivity;
import com.meltelix.wibmo.wallet.mvisa.MerchantPayTest;
import com.meltelix.wibmo.wallet.qrcode.WibmoQRMerchantHomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wallet's QR scan screen (send money, "QR code"): a picture of a merchant's QR picked from the gallery opens its payment. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WalletQrGalleryTest {
    @After
    public void logout() {
        WalletLogin.logout();
    }

    @Test
    public void aMerchantQrPickedFromTheGalleryOpensItsPayment() throws Exception {
        Context ctx = WalletLogin.login();
        java.io.File picture = new java.io.File(ctx.getCacheDir(), "wallet-qr.png");
        BitMatrix qr = new QRCodeWriter().encode(MerchantPayTest.QR, BarcodeFormat.QR_CODE, 400, 400);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
        javax.imageio.ImageIO.write(image, "png", picture);

        Activity home = WalletLogin.home(ctx);
        home.findViewById(R.id.ll_wallet).performClick();
        WalletActivityV2 wallet = WalletLogin.next(home, WalletActivityV2.class);
        WalletLogin.tap(wallet.findViewById(R.id.moneyDistGridview), ctx.getString(R.string.label_qrcode));
        WibmoQRMerchantHomeActivity scan = WalletLogin.next(wallet, WibmoQRMerchantHomeActivity.class);
        com.meltelix.wibmo.setting.SettingsHost.phone(scan, "wallet-qr-scan");
        scan.findViewById(R.id.label_mvisa_qr_pics).performClick();
        GalleryIntentActivity gallery = WalletLogin.next(scan, GalleryIntentActivity.class);
        // the user picks the picture in the system's picker
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picture)));
        WalletLogin.back(scan, gallery);

        MVisaMerchantAmountActivity amount = WalletLogin.next(scan, MVisaMerchantAmountActivity.class);
        assertEquals("4000123412341234", ((CardNetworkQRData) amount.getIntent().getSerializableExtra("CardNetworkQRData")).merchantId);
        WalletLogin.await("the merchant's name", () -> WalletLogin.text(amount.getWindow().getDecorView()).contains("Corner Store"));
        com.meltelix.wibmo.setting.SettingsHost.phone(amount, "mvisa-amount");
    }
}
