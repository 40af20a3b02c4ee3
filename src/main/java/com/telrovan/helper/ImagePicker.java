package com.telrovan.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.InputStream;

/**
 * Lets the user take a photo or pick one from the gallery, and reads the result as a Bitmap.
 */
public final class ImagePicker {

    private static final String TEMP_IMAGE_NAME = "kiask_picked_image.jpg";

    private ImagePicker() {
    }

    private static File tempFile(Context context) {
        return new File(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), TEMP_IMAGE_NAME);
    }

    public static Intent getPickImageIntent(Context context) {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile(context)));
        Intent chooser = Intent.createChooser(pickIntent, "Select Image");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhotoIntent});
        return chooser;
    }

    /**
     * A result without data is the camera's photo in the temporary file; otherwise the picked
     * image's content. Returns null when nothing could be read.
     */
    public static Bitmap getImageFromResult(Context context, int resultCode, Intent imageReturnedIntent) {
        if (resultCode != Activity.RESULT_OK) {
            return null;
        }
        File imageFile = tempFile(context);
        boolean isCamera = imageReturnedIntent == null || imageReturnedIntent.getData() == null;
        Uri selectedImage = isCamera ? Uri.fromFile(imageFile) : imageReturnedIntent.getData();
        try (InputStream in = context.getContentResolver().openInputStream(selectedImage)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            TelroVanConstants.logWarning("ImagePicker", e.getMessage());
            return null;
        }
    }
}
