/*
 * Connects AddAddressActivity's annotated view fields to views under a given root and releases
 * them again. The constructor looks up each id and checks its type, failing at once if a required
 * view is missing or of another class. unbind() nulls every field and then the target.
 */
package com.meltelix.wibmo.setting.address;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class AddAddressActivity_ViewBinding<T extends AddAddressActivity> implements Unbinder {
  protected T target;

  public AddAddressActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The string names the field in the error raised when the lookup fails.
    target.line_1 = Utils.findRequiredViewAsType(source, R.id.line_1, "field 'line_1'", EditText.class);
    target.line_2 = Utils.findRequiredViewAsType(source, R.id.line_2, "field 'line_2'", EditText.class);
    target.street_info = Utils.findRequiredViewAsType(source, R.id.street_info, "field 'street_info'", EditText.class);
    target.land_mark = Utils.findRequiredViewAsType(source, R.id.land_mark, "field 'land_mark'", EditText.class);
    target.city = Utils.findRequiredViewAsType(source, R.id.city, "field 'city'", EditText.class);
    target.district = Utils.findRequiredViewAsType(source, R.id.district, "field 'district'", EditText.class);
    target.state = Utils.findRequiredViewAsType(source, R.id.state, "field 'state'", EditText.class);
    target.zipcode = Utils.findRequiredViewAsType(source, R.id.zipcode, "field 'zipcode'", EditText.class);
    target.alias_name = Utils.findRequiredViewAsType(source, R.id.alias_name, "field 'alias_name'", EditText.class);
    target.save_btn = Utils.findRequiredViewAsType(source, R.id.btn_save, "field 'save_btn'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind() throws instead of silently succeeding, because the first call clears
    // target at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.line_1 = null;
    target.line_2 = null;
    target.street_info = null;
    target.land_mark = null;
    target.city = null;
    target.district = null;
    target.state = null;
    target.zipcode = null;
    target.alias_name = null;
    target.save_btn = null;

    this.target = null;
  }
}
