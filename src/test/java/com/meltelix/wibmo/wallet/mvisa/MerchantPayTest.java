package com.meltelix.wibmo.wallet.mvisa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.exmodules.PayFromWallet;
import com.meltelix.wibmo.setting.SettingsHost;
import com.meltelix.wibmo.wallet.loadmoney.LoadMoneyV2SelectCardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import stubs.wallet.WalletServer;

/** Merchant QR pay (mVisa) from the merchant-pay home: scan or key entry, amount, wallet card, payment, status. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class MerchantPayTest {
    // EMV merchant QR of the seeded merchant (Visa id 4000123412341234), no amount, CRC at the end
    public static final String QR = "000201010211021640001234123412345204541153033565802IN5912Corner Store6006Mumbai6304E8C6";

    @After
    public void logout() {
        SettingsHost.logout();
        WalletServer.stop(); // the next start loads the seed again, balance included
    }

    /** A 640x480 camera preview frame (NV21) with the QR inside the scanner's viewfinder. */
    public static byte[] frame(String text, ZXingScannerView scanner) throws Exception {
        int w = 640, h = 480;
        android.graphics.Rect finder = scanner.getFramingRectInPreview(w, h);
        int size = Math.min(finder.width(), finder.height()), left = finder.centerX() - size / 2, top = finder.centerY() - size / 2;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
        byte[] yuv = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(yuv, (byte) 200);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (qr.get(x, y)) yuv[(y + top) * w + x + left] = 10;
        return yuv;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static double balance() throws Exception {
        WibmoApi.fetchAccountBalance(RuntimeEnvironment.getApplication());
        return Double.parseDouble(UserSession.getAvailableBalance().replace(",", ""));
    }

    /** Logged in, the merchant-pay home opened as the drawer and dashboards open it. */
    static MVisaMerchantHomeV2Activity openHome() throws Exception {
        SettingsHost.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        UiUtils.openMVisaMerchantHome(dashboard);
        Intent open = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(MVisaMerchantHomeV2Activity.class, open).setup().get();
    }

    /** Types the amount, pays, and picks the wallet card in the card picker the amount screen opens. */
    static LoadMoneyV2SelectCardActivity payWithWalletCard(MVisaMerchantAmountActivity amount, String value) throws Exception {
        ((TextView) amount.findViewById(R.id.input_mvisa_amount)).setText(value);
        amount.findViewById(R.id.main_btnPay).performClick();
        Intent pick = shadowOf(amount).getNextStartedActivityForResult().intent;
        LoadMoneyV2SelectCardActivity cards = Robolectric.buildActivity(LoadMoneyV2SelectCardActivity.class, pick).setup().get();
        final View walletCard = cards.getSupportFragmentManager().getFragments().get(1).getView();
        SettingsHost.await("the wallet card", () -> walletCard.findViewById(R.id.continue_btn).hasOnClickListeners());
        walletCard.findViewById(R.id.continue_btn).performClick();
        return cards;
    }

    @Test
    public void scannedMerchantIsPaidFromTheWallet() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        MVisaMerchantHomeV2Activity scan = openHome();
        double before = balance();

        // the camera delivers a frame showing the merchant's QR
        final View root = scan.getWindow().getDecorView();
        SettingsHost.await("the camera preview", () -> find(find(root, ZXingScannerView.class), SurfaceView.class) != null);
        SettingsHost.phone(scan, "mvisa-home");
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(640, 480);
        camera.setParameters(p);
        ZXingScannerView scanner = find(root, ZXingScannerView.class);
        scanner.onPreviewFrame(frame(QR, scanner), camera);
        final ShadowActivity scanShadow = shadowOf(scan);
        SettingsHost.await("the amount screen", () -> scanShadow.peekNextStartedActivityForResult() != null);
        MVisaMerchantAmountActivity amount = Robolectric.buildActivity(MVisaMerchantAmountActivity.class,
                scanShadow.getNextStartedActivityForResult().intent).setup().get();

        final ShadowActivity amountShadow = shadowOf(amount);
        LoadMoneyV2SelectCardActivity cards = payWithWalletCard(amount, "25");
        amountShadow.receiveResult(cards.getIntent(), shadowOf(cards).getResultCode(), shadowOf(cards).getResultIntent());

        PayFromWallet.approve(amount);

        SettingsHost.await("the status screen", () -> amountShadow.peekNextStartedActivityForResult() != null);
        Intent statusIntent = amountShadow.getNextStartedActivityForResult().intent;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0)); // the chime
        MVisaStatusActivity status = Robolectric.buildActivity(MVisaStatusActivity.class, statusIntent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(status).getResultCode());
        assertEquals("Corner Store", ((TextView) status.findViewById(R.id.sm_status_to)).getText().toString());
        SettingsHost.phone(status, "mvisa-status");
        assertEquals(before - 25, balance(), 0.001);
    }

    @Test
    public void keyedMerchantIdIsCheckedAndAPaymentOverTheBalanceRefused() throws Exception {
        MVisaMerchantHomeV2Activity home = openHome();
        double before = balance();
        View keyEntry = find(home.getWindow().getDecorView(), ViewGroup.class).findViewById(R.id.mvisa_merchant_id).getRootView();
        TextView merchantId = keyEntry.findViewById(R.id.mvisa_merchant_id);

        merchantId.setText("1234");
        ((android.support.v4.view.ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1, false); // the "Enter ID" tab
        SettingsHost.phone(home, "mvisa-key-entry");
        keyEntry.findViewById(R.id.main_btnContinue).performClick();
        SettingsHost.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(home.getString(R.string.error_bad_qr_merchantid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivityForResult());

        merchantId.setText("4000123412341234");
        keyEntry.findViewById(R.id.main_btnContinue).performClick();
        MVisaMerchantAmountActivity amount = Robolectric.buildActivity(MVisaMerchantAmountActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        ShadowActivity cards = shadowOf(payWithWalletCard(amount, String.valueOf(before + 1)));
        assertNotNull(ShadowDialog.getLatestDialog());
        assertNull(cards.getResultIntent());
        assertEquals(before, balance(), 0.001);
    }

    @Test
    public void aQrWithAFixedAmountInCentsIsPaidUnderALocaleWithADecimalComma() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        try {
            java.util.Locale.setDefault(java.util.Locale.GERMANY);
            SettingsHost.login();
            CardNetworkQRData qr = MVisaQRDataParser.parse(QR, RuntimeEnvironment.getApplication());
            qr.latitude = 12.5; // the QR's fixed amount, tag 54
            Intent scanned = new Intent(RuntimeEnvironment.getApplication(), MVisaMerchantAmountActivity.class).putExtra("CardNetworkQRData", qr);
            MVisaMerchantAmountActivity amount = Robolectric.buildActivity(MVisaMerchantAmountActivity.class, scanned).setup().get();
            amount.findViewById(R.id.main_btnPay).performClick();
            assertEquals(12.5, shadowOf(amount).getNextStartedActivityForResult().intent.getDoubleExtra("amount", 0), 0.001);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    public void aTipAddedToAKeyedMerchantIdIsShownWithTheAmount() throws Exception {
        SettingsHost.login();
        Intent keyed = new Intent(RuntimeEnvironment.getApplication(), MVisaMerchantAmountActivity.class)
                .putExtra("qrMerchantId", "4000123412341234"); // as the "Enter ID" tab opens it
        MVisaMerchantAmountActivity amount = Robolectric.buildActivity(MVisaMerchantAmountActivity.class, keyed).setup().get();
        shadowOf(amount).clickMenuItem(1); // "Add tip"
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), android.widget.EditText.class).setText("5");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("5", ((TextView) amount.findViewById(R.id.input_mvisa_tip_amount)).getText().toString());
    }

    @Test
    public void aPictureOfTheMerchantsQrFromTheGalleryOpensItsAmount() throws Exception {
        MVisaMerchantHomeV2Activity home = openHome();
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "merchant-qr.png");
        BitMatrix qr = new QRCodeWriter().encode(QR, BarcodeFormat.QR_CODE, 400, 400);
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(400, 400, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++) image.setRGB(x, y, qr.get(x, y) ? 0 : 0xFFFFFF);
        javax.imageio.ImageIO.write(image, "png", picture);

        View label = home.findViewById(R.id.label_mvisa_qr_pics);
        assertEquals(View.VISIBLE, label.getVisibility());
        label.performClick();
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        Activity gallery = Robolectric.buildActivity(com.meltelix.wibmo.core.android.ui.GalleryIntentActivity.class, pick).setup().get();
        // the user picks the picture in the system's picker
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(picture)));
        shadowOf(home).receiveResult(pick, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());

        SettingsHost.await("the amount screen", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
        Intent amount = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(MVisaMerchantAmountActivity.class.getName(), amount.getComponent().getClassName());
        assertEquals("4000123412341234", ((CardNetworkQRData) amount.getSerializableExtra("CardNetworkQRData")).merchantId);
    }
}
