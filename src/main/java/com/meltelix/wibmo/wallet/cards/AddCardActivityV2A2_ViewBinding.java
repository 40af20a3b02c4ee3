/*
 * Holds the view lookups for AddCardActivityV2A2's @BindView fields. The constructor assigns each
 * field from a source view by its id, and unbind sets them back to null.
 */
package com.meltelix.wibmo.wallet.cards;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class AddCardActivityV2A2_ViewBinding<T extends AddCardActivityV2A2> implements Unbinder {
  /**
   * Cleared by unbind; a null value marks the bindings as released.
   */
  protected T target;

  public AddCardActivityV2A2_ViewBinding(T target, View source) {
    this.target = target;

    // Each required lookup throws, naming the field, when the id is missing or the view has a
    // different type, so no field is left null without notice.
    target.btnAddCard = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field 'btnAddCard'", Button.class);
    target.mainScanCard = Utils.findRequiredViewAsType(source, R.id.scan_card_1, "field 'mainScanCard'", ImageView.class);
    target.aliasName = Utils.findRequiredViewAsType(source, R.id.edit_alias, "field 'aliasName'", EditText.class);
    target.editCardnum = Utils.findRequiredViewAsType(source, R.id.edit_cardnum, "field 'editCardnum'", EditText.class);
    target.expMM = Utils.findRequiredViewAsType(source, R.id.edit_exp_mm, "field 'expMM'", EditText.class);
    target.expYYYY = Utils.findRequiredViewAsType(source, R.id.edit_exp_yyyy, "field 'expYYYY'", EditText.class);
    target.nocEditText = Utils.findRequiredViewAsType(source, R.id.edit_name_on_card, "field 'nocEditText'", EditText.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // unbind may run only once; a second call finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnAddCard = null;
    target.mainScanCard = null;
    target.aliasName = null;
    target.editCardnum = null;
    target.expMM = null;
    target.expYYYY = null;
    target.nocEditText = null;

    // Dropping target releases the reference to the activity.
    this.target = null;
  }
}
