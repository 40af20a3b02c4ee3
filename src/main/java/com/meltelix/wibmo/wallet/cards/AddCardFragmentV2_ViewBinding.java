/*
 * Connects the view fields of AddCardFragmentV2 to the views in its inflated layout. The
 * constructor looks up each id in source and assigns the result to the target.
 * findRequiredViewAsType throws when a view is missing or has the wrong type, naming the field in
 * the message. unbind sets all eight fields back to null and drops the target, so a second unbind
 * throws.
 */
package com.meltelix.wibmo.wallet.cards;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class AddCardFragmentV2_ViewBinding<T extends AddCardFragmentV2> implements Unbinder {
  protected T target;

  public AddCardFragmentV2_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field names appear only in the exception message when a lookup fails.
    target.supportedTextView = Utils.findRequiredViewAsType(source, R.id.main_notice_value, "field 'supportedTextView'", TextView.class);
    target.btnAddCard = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field 'btnAddCard'", Button.class);
    target.mainScanCard = Utils.findRequiredViewAsType(source, R.id.scan_card_1, "field 'mainScanCard'", ImageView.class);
    target.aliasName = Utils.findRequiredViewAsType(source, R.id.edit_alias, "field 'aliasName'", EditText.class);
    target.editCardnum = Utils.findRequiredViewAsType(source, R.id.edit_cardnum, "field 'editCardnum'", EditText.class);
    target.expMM = Utils.findRequiredViewAsType(source, R.id.edit_exp_mm, "field 'expMM'", EditText.class);
    target.expYYYY = Utils.findRequiredViewAsType(source, R.id.edit_exp_yyyy, "field 'expYYYY'", EditText.class);
    target.nocEditText = Utils.findRequiredViewAsType(source, R.id.edit_name_on_card, "field 'nocEditText'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call finds the target already null and fails here instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.supportedTextView = null;
    target.btnAddCard = null;
    target.mainScanCard = null;
    target.aliasName = null;
    target.editCardnum = null;
    target.expMM = null;
    target.expYYYY = null;
    target.nocEditText = null;

    this.target = null;
  }
}
