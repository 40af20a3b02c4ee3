/*
 * Connects the eleven view fields of MerchantConfirmationFragment to their views by id and clears
 * them on unbind: three buttons and eight value labels.
 */
package com.meltelix.wibmo.setting.merchant;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class MerchantConfirmationFragment_ViewBinding<T extends MerchantConfirmationFragment> implements Unbinder {
  protected T target;

  /**
   * Every field is looked up once, when the binding is created, and written straight into the
   * target's package-visible fields.
   */
  public MerchantConfirmationFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent from the layout or the view is not
    // the expected type; the three buttons must all exist even when hidden.
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.main_btnNext, "field 'btnNext'", Button.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.main_btnBack, "field 'btnBack'", Button.class);
    target.btnEdit = Utils.findRequiredViewAsType(source, R.id.main_btnEdit, "field 'btnEdit'", Button.class);
    target.storeName = Utils.findRequiredViewAsType(source, R.id.store_name_value, "field 'storeName'", TextView.class);
    target.businessType = Utils.findRequiredViewAsType(source, R.id.business_type_value, "field 'businessType'", TextView.class);
    target.address = Utils.findRequiredViewAsType(source, R.id.addr_line1_value, "field 'address'", TextView.class);
    target.pinCode = Utils.findRequiredViewAsType(source, R.id.pincode_value, "field 'pinCode'", TextView.class);
    target.city = Utils.findRequiredViewAsType(source, R.id.city_value, "field 'city'", TextView.class);
    target.accName = Utils.findRequiredViewAsType(source, R.id.acc_name_value, "field 'accName'", TextView.class);
    target.accNumber = Utils.findRequiredViewAsType(source, R.id.acc_number_value, "field 'accNumber'", TextView.class);
    target.ifscCode = Utils.findRequiredViewAsType(source, R.id.ifsc_code_value, "field 'ifscCode'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind works once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling every field drops the fragment's references to the old view hierarchy.
    target.btnNext = null;
    target.btnBack = null;
    target.btnEdit = null;
    target.storeName = null;
    target.businessType = null;
    target.address = null;
    target.pinCode = null;
    target.city = null;
    target.accName = null;
    target.accNumber = null;
    target.ifscCode = null;

    this.target = null;
  }
}
