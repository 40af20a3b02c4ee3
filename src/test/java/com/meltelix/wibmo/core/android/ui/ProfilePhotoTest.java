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
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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

    /** The seed user logged in, on the profile screen: the photo's tap offers the chooser. */
    private static ManageProfileActivity profile(Application app) throws Exception {
        LoginTest.loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ManageProfileActivity profile = Robolectric.buildActivity(ManageProfileActivity.class).setup().get();
        await("the profile", () -> ((EditText) profile.findViewById(R.id.main_fname_edit)).length() > 0);
        profile.findViewById(R.id.profile_img).performClick();
        return profile;
    }

    /** The chooser's entry that opens the screen of the given class. */
    private static Intent option(Intent chooser, Class<?> screen) {
        for (android.os.Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            if (((Intent) p).getComponent().getClassName().equals(screen.getName())) return (Intent) p;
        }
        Intent main = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(screen.getName(), main.getComponent().getClassName());
        return main;
    }

    /** The cropper shows the picked picture; its save hands the crop back and the profile's save uploads it. */
    private static void cropAndUpload(Application app, ManageProfileActivity profile) throws Exception {
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropper.class.getName(), crop.getComponent().getClassName());
        ImageCropper cropper = Robolectric.buildActivity(ImageCropper.class, crop).setup().get();
        await("the picture in the cropper", () -> ((android.widget.ImageView) cropper.findViewById(R.id.CropImageView)).getDrawable() != null);
        com.meltelix.wibmo.setting.SettingsHost.phone(cropper, "image-cropper");
        cropper.findViewById(R.id.Button_save).performClick();
        assertNotNull(ImageCropper.croppedBitmap);
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), null);

        UserProfileApi.fetchUserProfile(app);
        String before = UserProfile.getUserPicKey();
        profile.findViewById(R.id.main_btnSave).performClick();
        await("the photo uploaded", () -> {
            UserProfile p = UserProfileApi.fetchUserProfile(app);
            return p != null && UserProfile.getUserPicKey() != null && !"null".equalsIgnoreCase(UserProfile.getUserPicKey())
                    && !UserProfile.getUserPicKey().equals(before);
        });
    }

    private static Bitmap picture() {
        Bitmap picture = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        return picture;
    }

    /** A picture picked from the gallery is cropped and uploaded with the profile. */
    @Test
    public void aGalleryPictureIsCroppedAndUploaded() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ManageProfileActivity profile = profile(app);
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        GalleryIntentActivity gallery = Robolectric.buildActivity(GalleryIntentActivity.class, option(chooser, GalleryIntentActivity.class)).setup().get();
        Intent pick = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // the gallery answers with the content address of the picture the user picked
        Uri picked = Uri.parse("content://media/external/images/media/41");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(gallery).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

        shadowOf(profile).receiveResult(chooser, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        cropAndUpload(app, profile);
    }

    /** A picture picked while the profile screen was re-created (e.g. the phone turned) is still cropped and uploaded. */
    @Test
    public void aPicturePickedWhileTheScreenIsRecreatedIsCroppedAndUploaded() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        LoginTest.loggedIn();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        org.robolectric.android.controller.ActivityController<ManageProfileActivity> screen = Robolectric.buildActivity(ManageProfileActivity.class).setup();
        await("the profile", () -> ((EditText) screen.get().findViewById(R.id.main_fname_edit)).length() > 0);
        screen.get().findViewById(R.id.profile_img).performClick();
        Intent chooser = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        ManageProfileActivity profile = screen.recreate().get(); // the phone turned while the gallery was open
        Uri picked = Uri.parse("content://media/external/images/media/42");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        picture().compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        cropAndUpload(app, profile);
    }

    /** A camera picture is cropped and uploaded with the profile; the photo is then deleted. */
    @Test
    public void aCameraPictureIsCroppedUploadedAndDeleted() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        ManageProfileActivity profile = profile(app);
        Intent chooser = shadowOf(profile).getNextStartedActivityForResult().intent;
        Intent camera = option(chooser, CameraIntentActivity.class);

        // The camera app writes its picture where the app asked, and answers OK.
        CameraIntentActivity cameraScreen = Robolectric.buildActivity(CameraIntentActivity.class, camera).setup().get();
        Intent capture = shadowOf(cameraScreen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        try (FileOutputStream out = new FileOutputStream(new File(app.getExternalCacheDir(), "pickImageResult.jpeg"))) {
            picture().compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(cameraScreen).receiveResult(capture, Activity.RESULT_OK, new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        assertEquals(Activity.RESULT_OK, shadowOf(cameraScreen).getResultCode());

        shadowOf(profile).receiveResult(chooser, Activity.RESULT_OK, shadowOf(cameraScreen).getResultIntent());
        cropAndUpload(app, profile);

        DeleteProfilePic delete = Robolectric.buildActivity(DeleteProfilePic.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the photo deleted", () -> delete.isFinishing());
        UserProfileApi.fetchUserProfile(app);
        String key = UserProfile.getUserPicKey();
        assertNull(key == null || "null".equalsIgnoreCase(key) ? null : key);
    }
}
