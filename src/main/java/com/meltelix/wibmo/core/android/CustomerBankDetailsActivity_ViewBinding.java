/*
 * Gives CustomerBankDetailsActivity its five views by looking them up by ID in the source view and
 * assigning them to the activity's package-private fields. unbind clears them again.
 */
package com.meltelix.wibmo.core.android;

import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class CustomerBankDetailsActivity_ViewBinding <T extends CustomerBankDetailsActivity> implements Unbinder {

  protected T target;

  public CustomerBankDetailsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // If a view is missing or has another type, ButterKnife throws, and the field name in the
    // message points to the broken binding.
    target.kycDetailsRadioGrp = Utils.findRequiredViewAsType(source, R.id.kyc_details, "field 'kycDetailsRadioGrp'", RadioGroup.class);
    target.remindLater = Utils.findRequiredViewAsType(source, R.id.cancel_textbutton, "field 'remindLater'", Button.class);
    target.customerId = Utils.findRequiredViewAsType(source, R.id.customerID, "field 'customerId'", TextEditor.class);
    target.updateCustomerDetails = Utils.findRequiredViewAsType(source, R.id.updateButton, "field 'updateCustomerDetails'", Button.class);
    target.pageTitle = Utils.findRequiredViewAsType(source, R.id.page_title, "field 'pageTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call to unbind fails here, because the target was set to null by the first call.
    if (target == null) { throw new IllegalStateException("Bindings already cleared."); }

    target.kycDetailsRadioGrp = null;
    target.remindLater = null;
    target.customerId = null;
    target.updateCustomerDetails = null;
    target.pageTitle = null;

    this.target = null;
  }

}
