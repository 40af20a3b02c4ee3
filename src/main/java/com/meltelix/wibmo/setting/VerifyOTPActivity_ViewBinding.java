/*
 * Looks up the four views used by VerifyOTPActivity by their layout ids and assigns them to its
 * fields, throwing if a required view is missing or has the wrong type. unbind clears those fields
 * and the stored target.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class VerifyOTPActivity_ViewBinding<T extends VerifyOTPActivity> implements Unbinder {
  protected T target;

  public VerifyOTPActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.pickFrmInbox = Utils.findRequiredViewAsType(source, R.id.main_readsms_button, "field 'pickFrmInbox'", TextView.class);
    target.otpText = Utils.findRequiredViewAsType(source, R.id.main_mbOtp_edit, "field 'otpText'", EditText.class);
    target.reReqOTP = Utils.findRequiredViewAsType(source, R.id.main_resendsms_button, "field 'reReqOTP'", TextView.class);
    target.updateBtn = Utils.findRequiredViewAsType(source, R.id.main_btnUpdate, "field 'updateBtn'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the target is set to null at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.pickFrmInbox = null;
    target.otpText = null;
    target.reReqOTP = null;
    target.updateBtn = null;

    this.target = null;
  }
}
