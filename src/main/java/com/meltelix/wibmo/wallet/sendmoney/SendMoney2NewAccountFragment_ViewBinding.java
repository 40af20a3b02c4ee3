/*
 * Ties the form fragment's six input fields and two buttons to its layout by id with
 * findRequiredViewAsType, so a missing id or a wrong view type fails at bind time with a message
 * naming the field. The ids overlap with the confirm fragment's, but here the text ids must
 * resolve to EditText and the spinner id to Spinner. unbind nulls all eight fields and the target,
 * and a second call throws IllegalStateException.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoney2NewAccountFragment_ViewBinding<T extends SendMoney2NewAccountFragment> implements Unbinder {
  protected T target;

  public SendMoney2NewAccountFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.edtTxtName = Utils.findRequiredViewAsType(source, R.id.sendmoney_rec_name, "field 'edtTxtName'", EditText.class);
    target.edtTxtAccount = Utils.findRequiredViewAsType(source, R.id.sendmoney_account_number, "field 'edtTxtAccount'", EditText.class);
    target.edtTxtBankBranchCode = Utils.findRequiredViewAsType(source, R.id.sendmoney_bankbranch_code, "field 'edtTxtBankBranchCode'", EditText.class);
    // The QR pre-fill and submitTransfer both set and read positions on this spinner, so it must
    // be bound before either runs.
    target.spinnerAccountType = Utils.findRequiredViewAsType(source, R.id.accountTypeSpinner, "field 'spinnerAccountType'", Spinner.class);
    target.edtTxtAmount = Utils.findRequiredViewAsType(source, R.id.sendmoney_amount, "field 'edtTxtAmount'", EditText.class);
    target.edtTxtAmountDesc = Utils.findRequiredViewAsType(source, R.id.sendmoney_txtAmntDesc, "field 'edtTxtAmountDesc'", EditText.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.button_cancel, "field 'btnCancel'", Button.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.button_send_money, "field 'btnSubmit'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.edtTxtName = null;
    target.edtTxtAccount = null;
    target.edtTxtBankBranchCode = null;
    target.spinnerAccountType = null;
    target.edtTxtAmount = null;
    target.edtTxtAmountDesc = null;
    target.btnCancel = null;
    target.btnSubmit = null;

    this.target = null;
  }
}
