package com.meltelix.wibmo.setting;

import static org.junit.Assert.assertTrue;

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

    private static String decode(ImageView qr) throws Exception {
        Bitmap image = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }
}
