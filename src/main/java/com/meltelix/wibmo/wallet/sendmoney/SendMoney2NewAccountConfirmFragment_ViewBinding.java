/*
 * Ties the confirm fragment's eight view fields to the views of its inflated layout by id. Each
 * lookup uses findRequiredViewAsType, so a missing id or a view of another type fails at bind time
 * with a message naming the field, rather than leaving a null for the host activity's setText
 * calls. unbind nulls all eight fields and the target reference; calling it again throws
 * IllegalStateException because target is already null.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoney2NewAccountConfirmFragment_ViewBinding<T extends SendMoney2NewAccountConfirmFragment> implements Unbinder {
  protected T target;

  public SendMoney2NewAccountConfirmFragment_ViewBinding(T target, View source) {
    this.target = target;

    // These ids are shared with the form fragment's layout, but here they must resolve to
    // TextView, since each binding reads only its own layout.
    target.viewName = Utils.findRequiredViewAsType(source, R.id.sendmoney_rec_name, "field 'viewName'", TextView.class);
    target.viewAccount = Utils.findRequiredViewAsType(source, R.id.sendmoney_account_number, "field 'viewAccount'", TextView.class);
    target.viewBankBranchCode = Utils.findRequiredViewAsType(source, R.id.sendmoney_bankbranch_code, "field 'viewBankBranchCode'", TextView.class);
    target.viewAccountType = Utils.findRequiredViewAsType(source, R.id.accountType, "field 'viewAccountType'", TextView.class);
    target.viewAmount = Utils.findRequiredViewAsType(source, R.id.sendmoney_amount, "field 'viewAmount'", TextView.class);
    target.viewDesc = Utils.findRequiredViewAsType(source, R.id.sendmoney_txtAmntDesc, "field 'viewDesc'", TextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.button_cancel, "field 'btnCancel'", Button.class);
    target.btnConfirm = Utils.findRequiredViewAsType(source, R.id.btnConfirm, "field 'btnConfirm'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewName = null;
    target.viewAccount = null;
    target.viewBankBranchCode = null;
    target.viewAccountType = null;
    target.viewAmount = null;
    target.viewDesc = null;
    target.btnCancel = null;
    target.btnConfirm = null;

    this.target = null;
  }
}
