/*
 * Binds DetectAddressActivity's four view fields by id from the given root view, and unbind clears
 * them again.
 */
package com.meltelix.wibmo.setting.address;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class DetectAddressActivity_ViewBinding<T extends DetectAddressActivity> implements Unbinder {
  protected T target;

  public DetectAddressActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has another type; the quoted field name
    // appears in that error.
    target.zipcode = Utils.findRequiredViewAsType(source, R.id.zipcode, "field 'zipcode'", EditText.class);
    target.detectAddress = Utils.findRequiredViewAsType(source, R.id.detect_address, "field 'detectAddress'", Button.class);
    target.continueBtn = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field 'continueBtn'", Button.class);
    target.orView = Utils.findRequiredViewAsType(source, R.id.or, "field 'orView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.zipcode = null;
    target.detectAddress = null;
    target.continueBtn = null;
    target.orView = null;

    this.target = null;
  }
}
