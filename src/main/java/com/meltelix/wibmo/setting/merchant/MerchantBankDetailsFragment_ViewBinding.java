/*
 * Connects the five view fields of MerchantBankDetailsFragment to their views by id, and clears
 * them again on unbind.
 */
package com.meltelix.wibmo.setting.merchant;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class MerchantBankDetailsFragment_ViewBinding<T extends MerchantBankDetailsFragment> implements Unbinder {
  protected T target;

  public MerchantBankDetailsFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, if the id is absent from the layout or the view has a
    // different type.
    target.btnNext = Utils.findRequiredViewAsType(source, R.id.main_btnNext, "field 'btnNext'", Button.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.main_btnBack, "field 'btnBack'", Button.class);
    target.accName = Utils.findRequiredViewAsType(source, R.id.accountName, "field 'accName'", TextEditor.class);
    target.accNumber = Utils.findRequiredViewAsType(source, R.id.accountNumber, "field 'accNumber'", TextEditor.class);
    target.ifscCode = Utils.findRequiredViewAsType(source, R.id.ifscCode, "field 'ifscCode'", TextEditor.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind works once; a second call throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields drops the fragment's references to the old view hierarchy.
    target.btnNext = null;
    target.btnBack = null;
    target.accName = null;
    target.accNumber = null;
    target.ifscCode = null;

    this.target = null;
  }
}
