/*
 * Supports picking a profile photo: it builds a chooser over the app's gallery, camera and
 * delete-photo activities, works out the URI of a picked or captured image, and scales or
 * Base64-encodes bitmaps. The one-argument constructor suffices for the intent and URI methods;
 * scaleBitmap relies on the two-argument one, which also reads the target photo size from
 * resources.
 */
package com.meltelix.wibmo.core.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to choose profile photo using gallery and camera
 */
public final class ProfilePhotoHelper{
    private Activity activity;
    ImageView imageView;
    /**
     * Target size in dp, set only by the two-argument constructor; otherwise both stay 0.
     */
    private int photoWidth, photoHeight;
    public Bitmap bitmap = null;

    public ProfilePhotoHelper(Activity act){
        activity = act;
    }

    public ProfilePhotoHelper(Activity act, View view){
        activity = act;
        imageView = (ImageView) view;
        photoHeight = act.getResources().getInteger(R.integer.user_photo_height);
        photoWidth = act.getResources().getInteger(R.integer.user_photo_width);
    }
    /**
     * Compresses to JPEG at quality 50 and returns the Base64 text; a null bitmap or any failure
     * gives null, and failures are reported to Bugsnag.
     */
    public static String encodeBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                byte[] imageBytes = baos.toByteArray();

                String imageEncoded = new String(Base64.encode(imageBytes));
                new StringBuilder("imageEncoded len: ").append(imageEncoded.length());
                return imageEncoded;
            } catch (Throwable e) {
                Bugsnag.notify(e);
                return null;
            }
        } else {
            return null;
        }
    }

    public final Intent createChooserIntent() {
        List <Intent> allIntents = new ArrayList<>(3);
        Intent galleryIntent = new Intent(activity, GalleryIntentActivity.class);
        Intent cameraIntent = new Intent(activity, CameraIntentActivity.class);
        allIntents.add(galleryIntent);
        allIntents.add(cameraIntent);

        /* skip "remove profile pic" for users with no profile pic */
        if (UserSession.getUserPicUri(activity) != null){
            Intent delProfIntent = new Intent(activity, DeleteProfilePic.class);
            allIntents.add(delProfIntent);
        }

        new StringBuilder("allIntents.size() =").append(allIntents.size());
        // Prefer the documents activity, else the last intent.
        Intent mainIntent = allIntents.get(allIntents.size() - 1);
        // None of the intents built here targets that class, so the last one stays main: the
        // delete intent when a photo URI is stored, otherwise the camera intent.
        for (Intent intent : allIntents) {
            if (intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // The main intent is taken out of the extra list so the chooser does not offer it twice.
        allIntents.remove(mainIntent);
        Intent chooserIntent = Intent.createChooser(mainIntent, "Profile Photo");

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        return chooserIntent;
    }

    public final Intent createGalleryIntent() {
        return new Intent(activity, GalleryIntentActivity.class);
    }

    /**
     * Data counts as camera output unless it carries a data URI with an action other than
     * ACTION_IMAGE_CAPTURE; camera output and null data map to a FileProvider URI for
     * pickImageResult.jpeg in the external cache, while a picked image keeps its own data URI.
     */
    public final Uri getResultUri(Intent data) {
        Uri imageUri = null;
        Uri selectedImage = null;
        boolean isCamera = true;
        if (data != null) {
            if (data.getData() != null) {
                final String action = data.getAction();
                isCamera = action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
            }
        }
        if (isCamera) {
            File cacheDir = activity.getExternalCacheDir();
            imageUri = null;
            // getExternalCacheDir gives null when external storage is unavailable, and the method
            // then returns null.
            if (cacheDir != null){
                File tempfile = new File(cacheDir.getPath(), "pickImageResult.jpeg");
                imageUri = FileProvider.getUriForFile(activity, "com.meltelix.wibmo.hdfc.provider", tempfile);
            }
        } else {
            selectedImage = data.getData();
            imageUri = selectedImage;
        }
        return imageUri;
    }

    /**
     * Both sides are converted from dp and set independently, so the source aspect ratio is not
     * kept.
     */
    public final Bitmap scaleBitmap(Bitmap originalBitmap){
        int targetHeight = UiUtils.dpToPx(activity, photoHeight);
        int targetWidth = UiUtils.dpToPx(activity, photoWidth);
        return Bitmap.createScaledBitmap(originalBitmap, targetWidth, targetHeight, true);
    }

    /**
     * Keeps the aspect ratio while fixing the height: a 200 by 100 image with toBeHeight 50 gives
     * factor 0.5 and width 100, and fractional widths are truncated.
     */
    public static Bitmap scaleToFitHeight(Activity activity, int rid, int toBeHeight)
    {
        Bitmap b = null;
        try{
            b = BitmapFactory.decodeResource(activity.getResources(), rid);
        }catch (java.lang.Exception e){
        }
        int oriWidth = b.getWidth();
        int oriHeight = b.getHeight();
        float factor = (float) toBeHeight / (float) oriHeight ;
        int toBeWeight = (int) (oriWidth * factor);
        return Bitmap.createScaledBitmap(b, toBeWeight, toBeHeight, true);
    }
}
