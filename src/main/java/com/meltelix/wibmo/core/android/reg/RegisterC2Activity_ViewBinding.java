/*
 * Connects the ten view fields of RegisterC2Activity to views in a given hierarchy and later
 * releases them. The constructor looks up each id and casts it to the field's type;
 * findRequiredViewAsType fails when a view is missing, so any layout the activity uses must
 * contain all ten ids. unbind sets every field and the stored target to null.
 */
package com.meltelix.wibmo.core.android.reg;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class RegisterC2Activity_ViewBinding<T extends RegisterC2Activity> implements Unbinder {
  /**
   * Holds the activity until unbind; a null value marks the bindings as already cleared.
   */
  protected T target;

  public RegisterC2Activity_ViewBinding(T target, View source) {
    this.target = target;

    target.otpText = Utils.findRequiredViewAsType(source, R.id.main_mbOtp_edit, "field 'otpText'", TextEditor.class);
    target.tncText = Utils.findRequiredViewAsType(source, R.id.main_tnc_view, "field 'tncText'", TextView.class);
    target.ppText = Utils.findRequiredViewAsType(source, R.id.main_pp_view, "field 'ppText'", TextView.class);
    target.footerTitle = Utils.findRequiredViewAsType(source, R.id.main_foother_tnc_title, "field 'footerTitle'", TextView.class);
    target.pickFrmInbox = Utils.findRequiredViewAsType(source, R.id.main_readsms_button, "field 'pickFrmInbox'", TextView.class);
    target.reReqMVC = Utils.findRequiredViewAsType(source, R.id.main_re_req_sms_button, "field 'reReqMVC'", TextView.class);
    target.loginBtn = Utils.findRequiredViewAsType(source, R.id.main_btnReg, "field 'loginBtn'", Button.class);
    target.trustDeviceCB = Utils.findRequiredViewAsType(source, R.id.check_device_trust, "field 'trustDeviceCB'", CheckBox.class);
    target.banklogo = Utils.findRequiredViewAsType(source, R.id.pci_logo, "field 'banklogo'", ImageView.class);
    target.headingTextView = Utils.findRequiredViewAsType(source, R.id.main_title, "field 'headingTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.otpText = null;
    target.tncText = null;
    target.ppText = null;
    target.footerTitle = null;
    target.pickFrmInbox = null;
    target.reReqMVC = null;
    target.loginBtn = null;
    target.trustDeviceCB = null;
    target.banklogo = null;
    target.headingTextView = null;

    // Dropping the target makes any later unbind call fail the check above.
    this.target = null;
  }
}
