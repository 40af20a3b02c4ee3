/*
 * Binds ImageCropper's crop view and two buttons from the source view into the target's fields,
 * and unbind clears them again.
 */
package com.meltelix.wibmo.core.android.ui;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.theartofdev.edmodo.cropper.CropImageView;

public class ImageCropper_ViewBinding<T extends ImageCropper> implements Unbinder {
  protected T target;

  public ImageCropper_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or of another type, naming the quoted
    // field in the message.
    target.mCropImageView = Utils.findRequiredViewAsType(source, R.id.CropImageView, "field 'mCropImageView'", CropImageView.class);
    target.saveButton = Utils.findRequiredViewAsType(source, R.id.Button_save, "field 'saveButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.Button_cancel, "field 'cancelButton'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mCropImageView = null;
    target.saveButton = null;
    target.cancelButton = null;

    this.target = null;
  }
}
