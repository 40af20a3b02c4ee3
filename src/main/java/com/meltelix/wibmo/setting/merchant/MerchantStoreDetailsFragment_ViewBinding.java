/*
 * Binds the eight annotated views of MerchantStoreDetailsFragment (the spinner, two buttons and
 * five TextEditor fields) by id from the given source view, and clears them on unbind. Every
 * lookup is required, so a layout that lacks one of these ids, or holds a different view type
 * there, makes the constructor throw with the quoted field name in the message.
 */
package com.meltelix.wibmo.setting.merchant;

import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class MerchantStoreDetailsFragment_ViewBinding<T extends MerchantStoreDetailsFragment> implements Unbinder {
  protected T target;

  public MerchantStoreDetailsFragment_ViewBinding(T target, View source) {
    this.target = target;

    // The source is the root view the fragment inflates in onCreateView and passes to
    // ButterKnife.bind.
    target.businessTypeSpinner = Utils.findRequiredViewAsType(source, R.id.business_type_spinner, "field 'businessTypeSpinner'", Spinner.class);
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.main_btnNext, "field 'btnNext'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.main_btnCancel, "field 'btnCancel'", Button.class);
    target.storeName = Utils.findRequiredViewAsType(source, R.id.storeName, "field 'storeName'", TextEditor.class);
    target.regBusinessName = Utils.findRequiredViewAsType(source, R.id.registeredName, "field 'regBusinessName'", TextEditor.class);
    target.regBusinessAddr = Utils.findRequiredViewAsType(source, R.id.Addr, "field 'regBusinessAddr'", TextEditor.class);
    target.pinCode = Utils.findRequiredViewAsType(source, R.id.pincode, "field 'pinCode'", TextEditor.class);
    target.city = Utils.findRequiredViewAsType(source, R.id.city, "field 'city'", TextEditor.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of unbind, so a second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.businessTypeSpinner = null;
    target.btnNext = null;
    target.btnCancel = null;
    target.storeName = null;
    target.regBusinessName = null;
    target.regBusinessAddr = null;
    target.pinCode = null;
    target.city = null;

    this.target = null;
  }
}
