/*
 * Connects the fragment's view fields to the views in its inflated layout by ID, and sets them
 * back to null on unbind. The constructor fails if a required view is missing or has the wrong
 * type.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

/**
 * Keeps the fragment it filled in so unbind can clear the same fields.
 */
public class LoadMoneyNewCardFragmentV2_ViewBinding<T extends LoadMoneyNewCardFragmentV2> implements Unbinder {
  protected T target;

  public LoadMoneyNewCardFragmentV2_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup needs the view to exist with the expected type, and the quoted field name
    // appears in the error when it does not.
    target.btnAddMoney = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field 'btnAddMoney'", Button.class);
    target.mainScanCard = Utils.findRequiredViewAsType(source, R.id.scan_card_1, "field 'mainScanCard'", ImageView.class);
    target.aliasName = Utils.findRequiredViewAsType(source, R.id.edit_alias, "field 'aliasName'", EditText.class);
    target.editCardnum = Utils.findRequiredViewAsType(source, R.id.edit_cardnum, "field 'editCardnum'", EditText.class);
    target.expMM = Utils.findRequiredViewAsType(source, R.id.edit_exp_mm, "field 'expMM'", EditText.class);
    target.expYYYY = Utils.findRequiredViewAsType(source, R.id.edit_exp_yyyy, "field 'expYYYY'", EditText.class);
    target.nocEditText = Utils.findRequiredViewAsType(source, R.id.edit_name_on_card, "field 'nocEditText'", EditText.class);
    target.noteTxt = Utils.findRequiredViewAsType(source, R.id.main_notice_value, "field 'noteTxt'", TextView.class);
  }

  /**
   * Can be called only once, because the target reference is cleared at the end.
   */
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnAddMoney = null;
    target.mainScanCard = null;
    target.aliasName = null;
    target.editCardnum = null;
    target.expMM = null;
    target.expYYYY = null;
    target.nocEditText = null;
    target.noteTxt = null;

    this.target = null;
  }
}
