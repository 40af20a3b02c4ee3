package com.meltelix.wibmo.wallet.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SettingsHost;
import com.meltelix.wibmo.wallet.mvisa.MVisaMerchantAmountActivity;
import com.meltelix.wibmo.wallet.mvisa.MerchantPayTest;
import com.meltelix.wibmo.wallet.sendmoney.SendMoney2AccountActivity;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyV2DetailActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/** The wallet's QR scan (send money, "QR code"): each kind of scanned code opens its own screen through QrPaymentRouter. */
@RunWith(RobolectricTestRunner.class)
public class WalletQrScanTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    /** The camera shows the code; the screen it opens, with its request code. */
    private static ShadowActivity.IntentForResult scan(ActivityController<WibmoQRMerchantHomeActivity> screen, String code) throws Exception {
        screen.pause().resume(); // back on the scanner: it listens for a code again
        final View root = screen.get().getWindow().getDecorView();
        SettingsHost.await("the camera preview", () -> MerchantPayTest.find(MerchantPayTest.find(root, ZXingScannerView.class), SurfaceView.class) != null);
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(640, 480);
        camera.setParameters(p);
        ZXingScannerView scanner = MerchantPayTest.find(root, ZXingScannerView.class);
        scanner.onPreviewFrame(MerchantPayTest.frame(code, scanner), camera);
        final ShadowActivity shadow = shadowOf(screen.get());
        SettingsHost.await("a code to be read", () -> shadow.peekNextStartedActivityForResult() != null || screen.get().isFinishing());
        return shadow.getNextStartedActivityForResult();
    }

    private static void assertOpens(Class<?> screen, int requestCode, ShadowActivity.IntentForResult started, String code) {
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        if (code != null) assertEquals(code, started.intent.getStringExtra("inputQrCode"));
    }

    @Test
    public void eachKindOfCodeOpensItsScreen() throws Exception {
        SettingsHost.login();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // as the send-money list opens it for its "QR code" destination
        Activity sendMoney = Robolectric.buildActivity(Activity.class).setup().get();
        sendMoney.startActivityForResult(new Intent(sendMoney, WibmoQRMerchantHomeActivity.class), 101);
        ActivityController<WibmoQRMerchantHomeActivity> screen = Robolectric.buildActivity(WibmoQRMerchantHomeActivity.class,
                shadowOf(sendMoney).getNextStartedActivityForResult().intent).setup();

        String wallet = "wibmo://pay?pa=IN6019919876543210&pn=Asha";
        assertOpens(SendMoneyV2DetailActivity.class, 101, scan(screen, wallet), wallet);
        String bank = "examplelender://pay?acc=1234567890&ifsc=EXLN0000001&name=Ravi";
        assertOpens(SendMoney2AccountActivity.class, 105, scan(screen, bank), bank);
        String upiHere = "upi://pay?pa=IN6019919123456780&pn=Ravi";
        assertOpens(SendMoneyV2DetailActivity.class, 101, scan(screen, upiHere), upiHere);
        String percentInName = "upi://pay?pa=IN6019919123456780&pn=Ravi 100%";
        assertOpens(SendMoneyV2DetailActivity.class, 101, scan(screen, percentInName), percentInName);
        assertOpens(MVisaMerchantAmountActivity.class, 103, scan(screen, MerchantPayTest.QR), null);
        // a UPI code of another program is no code of this wallet, nor a merchant's: refused
        assertEquals(null, scan(screen, "upi://pay?pa=someone@otherbank&pn=Other"));
        SettingsHost.await("the refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.get().getString(R.string.error_bad_mvisa_qrcode), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
    }
}
