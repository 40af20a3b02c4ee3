/*
 * Starts the system camera with an output URI from ProfilePhotoHelper, then hands the camera's
 * result to its own caller and finishes. A flag in the saved state stops a recreated instance from
 * launching the camera again.
 */
package com.meltelix.wibmo.core.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

public class CameraIntentActivity extends AppCompatActivity {
    private Activity activity;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        ProfilePhotoHelper profilePhotoHelper = new ProfilePhotoHelper(activity);
        Intent pictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);

        // The new intent has no data, so getResultUri takes its camera branch and returns the
        // cache-file URI.
        pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, profilePhotoHelper.getResultUri(pictureIntent));

        // wasSaved exists only after onSaveInstanceState, so a recreated instance waits for the
        // pending result.
        if (savedInstanceState == null || !savedInstanceState.getBoolean("wasSaved", false)) {
            startActivityForResult(pictureIntent, 201);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent return_intent) {
        super.onActivityResult(requestCode, resultCode, return_intent);
            if (requestCode == 201 && resultCode == RESULT_OK) {
                activity.setResult(RESULT_OK, return_intent);
        }
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("wasSaved", true);
    }
}
