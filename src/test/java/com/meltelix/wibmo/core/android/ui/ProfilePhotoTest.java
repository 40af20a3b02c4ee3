package com.meltelix.wibmo.core.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.login.LoginTest;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.ManageProfileActivity;
import com.meltelix.wibmo.setting.UserProfileApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {
    @After
    public void logout() {
        UserSession.clearSession();
        UserSession.setProgramId(null);
    }

    static void await(String what, Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** A camera picture is cropped and uploaded with the profile; the photo is then deleted. */
    @Test
    public void aCameraPictureIsCroppedUploadedAndDeleted() throws Exception {
        stubs.wallet.WalletServer.start();
        Application app = LoginTest.savedUser();
        if (!WibmoApi.loginWithPassword(app, "1234", BankLogoHelper.resolveProgramId(app))) fail("login refused");
        UserSession.resolveBankAccount(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        ManageProfileActivity profile = Robolectric.buildActivity(ManageProfileActivity.class).setup().get();
        await("the profile", () -> ((EditText) profile.findViewById(R.id.main_fname_edit)).length() > 0);
        profile.findViewById(R.id.profile_img).performClick();
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        Intent camera = null;
        for (android.os.Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (((Intent) p).getComponent().getClassName().equals(CameraIntentActivity.class.getName())) camera = (Intent) p;
        }
        if (camera == null) camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(CameraIntentActivity.class.getName(), camera.getComponent().getClassName());

        // The camera app writes its picture where the app asked, and answers OK.
        CameraIntentActivity cameraScreen = Robolectric.buildActivity(CameraIntentActivity.class, camera).setup().get();
        Intent capture = shadowOf(cameraScreen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalCacheDir(), "pickImageResult.jpeg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(cameraScreen).receiveResult(capture, Activity.RESULT_OK, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(Activity.RESULT_OK, shadowOf(cameraScreen).getResultCode());

        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, shadowOf(cameraScreen).getResultIntent());
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropper.class.getName(), crop.getComponent().getClassName());
        ImageCropper cropper = Robolectric.buildActivity(ImageCropper.class, crop).setup().get();
        await("the picture in the cropper", () -> ((android.widget.ImageView) cropper.findViewById(R.id.CropImageView)).getDrawable() != null);
        cropper.findViewById(R.id.Button_save).performClick();
        assertNotNull(ImageCropper.croppedBitmap);
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), null);

        profile.findViewById(R.id.main_btnSave).performClick();
        await("the photo uploaded", () -> {
            UserProfile p = UserProfileApi.fetchUserProfile(app);
            return p != null && UserProfile.getUserPicKey() != null && !"null".equalsIgnoreCase(UserProfile.getUserPicKey());
        });

        DeleteProfilePic delete = Robolectric.buildActivity(DeleteProfilePic.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the photo deleted", () -> delete.isFinishing());
        UserProfileApi.fetchUserProfile(app);
        String key = UserProfile.getUserPicKey();
        assertNull(key == null || "null".equalsIgnoreCase(key) ? null : key);
    }
}
