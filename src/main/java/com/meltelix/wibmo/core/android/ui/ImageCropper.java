/*
 * Loads the image from the imageUri extra into a square, oval crop view and hands the crop back
 * through the static croppedBitmap field, not the result intent. Callers read croppedBitmap after
 * RESULT_OK; Cancel finishes without setting a result. The view fields are filled by
 * ButterKnife.bind.
 */
package com.meltelix.wibmo.core.android.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ImageCropper extends AppCompatActivity {

    @BindView(R.id.CropImageView)
    CropImageView mCropImageView;
    /**
     * Static and set on success, so it outlives this activity; the result intent carries no data.
     */
    public static Bitmap croppedBitmap;
    @BindView(R.id.Button_save)
    Button saveButton;

    @BindView(R.id.Button_cancel)
    Button cancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_cropper);
        // Must follow setContentView, since binding looks the views up in the inflated layout and
        // throws if one is missing.
        ButterKnife.bind(this);

        UiUtils.styleButtonByType(this, saveButton, 'P');
        UiUtils.styleButtonByType(this, cancelButton, 'N');

        System.gc();
        Uri imageUri = getIntent().getParcelableExtra("imageUri");
        mCropImageView.setImageUriAsync(imageUri);
        mCropImageView.setFixedAspectRatio(true);
        mCropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
        mCropImageView.setCropShape(CropImageView.CropShape.OVAL);
        // 20 by 20 is a 1:1 ratio, so with the fixed ratio and oval shape the crop frame is a
        // circle.
        mCropImageView.setAspectRatio(20, 20);

        mCropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {
            @Override
            public void onSetImageUriComplete(Uri uri, Exception error) {
                if (error == null) {
                }
            }
        });

        mCropImageView.setOnGetCroppedImageCompleteListener(new CropImageView.OnGetCroppedImageCompleteListener() {
            @Override
            public void onGetCroppedImageComplete(Bitmap bitmap, Exception error) {
                // Runs only if the async crop started by Save completes while this listener is
                // still attached; on an error nothing happens and the activity stays open.
                if (error == null){
                    croppedBitmap = bitmap;
                    setResult(Activity.RESULT_OK);
                    finish();
                }else {
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save finishes immediately with whatever getCroppedImage returned for 80 by 80 dp.
                // Once that succeeds, the async crop callback is detached so it cannot overwrite
                // croppedBitmap.
                // An exception leaves the activity open with no result.
                try {

                    mCropImageView.getCroppedImageAsync();
                    mCropImageView.setDrawingCacheEnabled(false);
                    // Both sizes come from dpToPx with 80, so the crop is requested square,
                    // matching the 1:1 frame.
                    croppedBitmap = mCropImageView.getCroppedImage(UiUtils.dpToPx(getApplicationContext(), 80), UiUtils.dpToPx(getApplicationContext(), 80));
                    mCropImageView.setOnGetCroppedImageCompleteListener(null);
                    setResult(Activity.RESULT_OK);
                    finish();
                }catch (Exception e){
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel sets no result, so the caller sees RESULT_CANCELED.
                finish();
            }
        });
    }
}
