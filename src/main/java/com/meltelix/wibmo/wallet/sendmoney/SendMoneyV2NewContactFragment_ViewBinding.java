/*
 * Assigns the fragment's six view fields from views looked up by id in the inflated layout, and
 * unbind sets them back to null. ButterKnife.bind in the fragment's onCreateView creates this
 * binding, and each lookup throws if an id is missing or the view has the wrong type.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoneyV2NewContactFragment_ViewBinding<T extends SendMoneyV2NewContactFragment> implements Unbinder {
  protected T target;

  public SendMoneyV2NewContactFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.edtTxtName = Utils.findRequiredViewAsType(source, R.id.sendmoney_rec_name, "field 'edtTxtName'", EditText.class);
    target.edtTxtPhone = Utils.findRequiredViewAsType(source, R.id.sendmoney_phone_email, "field 'edtTxtPhone'", EditText.class);
    target.edtTxtAmount = Utils.findRequiredViewAsType(source, R.id.sendmoney_amount, "field 'edtTxtAmount'", EditText.class);
    target.edtTxtAmountDesc = Utils.findRequiredViewAsType(source, R.id.sendmoney_txtAmntDesc, "field 'edtTxtAmountDesc'", EditText.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.button_cancel, "field 'btnCancel'", Button.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.button_send_money, "field 'btnSubmit'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind works once; it nulls target at the end, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.edtTxtName = null;
    target.edtTxtPhone = null;
    target.edtTxtAmount = null;
    target.edtTxtAmountDesc = null;
    target.btnCancel = null;
    target.btnSubmit = null;

    this.target = null;
  }
}
