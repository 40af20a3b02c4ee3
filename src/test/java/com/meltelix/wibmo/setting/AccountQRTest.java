package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.meltelix.wibmo.hdfc.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The account QR shown in settings decodes back to the account holder's wallet. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class AccountQRTest {
    @After
    public void logout() {
        SettingsHost.logout();
    }

    @Test
    public void qrDecodesToTheAccount() throws Exception {
        // the dashboard's cache job fetches the default mobile after login
        com.meltelix.wibmo.setting.mobile.AccessStringService2.ensureAccessStrings(SettingsHost.login());
        AccountQRActivity screen = Robolectric.buildActivity(AccountQRActivity.class).setup().get();
        final ImageView qr = screen.findViewById(R.id.qr_image);
        SettingsHost.await("the QR", () -> qr.getDrawable() instanceof BitmapDrawable);
        assertTrue(decode(qr).contains("id=IN" + SettingsHost.PROGRAM) && decode(qr).contains("mo=" + SettingsHost.MOBILE));

        // at phone size the two types show in their group; tapping the account type changes the QR to the account
        SettingsHost.phone(screen, "account-qr");
        android.view.View account = screen.findViewById(R.id.acc_type);
        assertTrue(account.getParent() == screen.findViewById(R.id.qr_type) && account.getHeight() > 20
                && screen.findViewById(R.id.mob_type).getHeight() > 20);
        account.performClick();
        SettingsHost.await("the account's QR", () -> decode(qr).contains("ac=" + com.meltelix.wibmo.core.UserSession.getPcAccountNumber2()));
        assertTrue(!decode(qr).contains("mo="));
    }

    /** The QR screen, with its QR drawn and saving to the phone allowed. */
    private static AccountQRActivity savableScreen() throws Exception {
        com.meltelix.wibmo.setting.mobile.AccessStringService2.ensureAccessStrings(SettingsHost.login());
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountQRActivity screen = Robolectric.buildActivity(AccountQRActivity.class).setup().get();
        final ImageView qr = screen.findViewById(R.id.qr_image);
        SettingsHost.await("the QR", () -> qr.getDrawable() instanceof BitmapDrawable);
        SettingsHost.phone(screen, "account-qr");
        return screen;
    }

    @Test
    public void eachSavedQrKeepsItsOwnPicture() throws Exception {
        AccountQRActivity screen = savableScreen();

        String first = saved(screen);
        Thread.sleep(1000); // the user saves the QR again a moment later
        String second = saved(screen);
        assertNotEquals(first, second);
        assertTrue(new java.io.File(first).isFile() && new java.io.File(second).isFile());
    }

    @Test
    public void anAmountThatIsNoNumberLeavesNoAmountInTheQr() throws Exception {
        com.meltelix.wibmo.setting.mobile.AccessStringService2.ensureAccessStrings(SettingsHost.login());
        AccountQRActivity screen = Robolectric.buildActivity(AccountQRActivity.class).setup().get();
        final ImageView qr = screen.findViewById(R.id.qr_image);
        android.widget.EditText amount = screen.findViewById(R.id.trans_amount);
        SettingsHost.await("the QR", () -> qr.getDrawable() instanceof BitmapDrawable);
        amount.setText("150");
        screen.findViewById(R.id.button_update_qr).performClick();
        SettingsHost.await("the QR with the amount", () -> decode(qr).contains("am=150.0"));

        amount.setText("."); // the user then types only the decimal point
        screen.findViewById(R.id.button_update_qr).performClick();
        SettingsHost.await("the QR without an amount", () -> !decode(qr).contains("am="));
        assertTrue(amount.getText().length() == 0);
    }

    @Test
    public void theSavedQrIsDrawnOnTheScreensThread() throws Exception {
        AccountQRActivity screen = savableScreen();
        final Thread[] drawnOn = new Thread[1]; // the frame's views may be drawn only on the main thread
        ((android.widget.FrameLayout) screen.findViewById(R.id.frameQR)).setForeground(new android.graphics.drawable.ColorDrawable(0) {
            @Override
            public void draw(android.graphics.Canvas canvas) {
                if (Thread.currentThread() != android.os.Looper.getMainLooper().getThread()) drawnOn[0] = Thread.currentThread();
            }
        });
        assertTrue(new java.io.File(saved(screen)).isFile());
        assertTrue(String.valueOf(drawnOn[0]), drawnOn[0] == null);
    }

    /** Taps download and reads the saved file's path from the alert that follows. */
    private static String saved(AccountQRActivity screen) throws Exception {
        org.robolectric.shadows.ShadowAlertDialog.reset();
        screen.findViewById(R.id.downloadImg).performClick();
        final String prefix = screen.getString(R.string.label_saved_path);
        SettingsHost.await("the saved path", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith(prefix));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().dismiss();
        return message.substring(prefix.length());
    }

    private static String decode(ImageView qr) throws Exception {
        Bitmap image = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }
}
