/*
 * Butter Knife binding for RegisterC1Activity: the constructor looks up each view in the source
 * view by id and stores it in the matching field of the target, and unbind sets those fields back
 * to null. Most lookups are required; profile_img and main_tnc use the optional lookup, so those
 * two fields may stay null when a layout lacks them. The binding can be used once: after unbind
 * the target is dropped and a second unbind throws. Ids, field names and view types must match the
 * activity's fields and layout.
 */
package com.meltelix.wibmo.core.android.reg;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class RegisterC1Activity_ViewBinding<T extends RegisterC1Activity> implements Unbinder {
  /**
   * Non-null until unbind; null marks the bindings as already cleared.
   */
  protected T target;

  public RegisterC1Activity_ViewBinding(T target, View source) {
    this.target = target;

    // Required lookups throw when the id is missing or the view has another type; the quoted field
    // name is used in that error message.
    target.tncText = Utils.findRequiredViewAsType(source, R.id.main_tnc_view, "field 'tncText'", TextView.class);
    target.ppText = Utils.findRequiredViewAsType(source, R.id.main_pp_view, "field 'ppText'", TextView.class);
    target.footerTitle = Utils.findRequiredViewAsType(source, R.id.main_foother_tnc_title, "field 'footerTitle'", TextView.class);
    // The text inputs are bound as the project's TextEditor type, so the layout views must be
    // TextEditor instances.
    target.edName = Utils.findRequiredViewAsType(source, R.id.main_name_edit, "field 'edName'", TextEditor.class);
    target.edEmail = Utils.findRequiredViewAsType(source, R.id.main_email_edit, "field 'edEmail'", TextEditor.class);
    target.edMobile = Utils.findRequiredViewAsType(source, R.id.main_mobile_edit, "field 'edMobile'", TextEditor.class);
    target.changeBankText = Utils.findRequiredViewAsType(source, R.id.main_foother_bank_change, "field 'changeBankText'", TextView.class);
    target.dobIconImageView = Utils.findRequiredViewAsType(source, R.id.main_dob_icon, "field 'dobIconImageView'", ImageView.class);
    target.squestionSpinner = Utils.findRequiredViewAsType(source, R.id.secretQuestionSpinner, "field 'squestionSpinner'", Spinner.class);
    target.sqCustomEditText = Utils.findRequiredViewAsType(source, R.id.main_secret_question_qedit, "field 'sqCustomEditText'", TextEditor.class);
    target.sqCustomInputLayout = Utils.findRequiredViewAsType(source, R.id.input_layout_sq_edit, "field 'sqCustomInputLayout'", TextInputLayout.class);
    target.sqEditText = Utils.findRequiredViewAsType(source, R.id.main_secret_question_aedit, "field 'sqEditText'", TextEditor.class);
    target.passwordEditText = Utils.findRequiredViewAsType(source, R.id.main_pwd_edit, "field 'passwordEditText'", TextEditor.class);
    target.passwordEditText1 = Utils.findRequiredViewAsType(source, R.id.main_pwd_edit_2, "field 'passwordEditText1'", TextEditor.class);
    target.loginBtn = Utils.findRequiredViewAsType(source, R.id.main_btnReg, "field 'loginBtn'", Button.class);
    target.headingTextView = Utils.findRequiredViewAsType(source, R.id.main_title, "field 'headingTextView'", TextView.class);
    target.pciImg = Utils.findRequiredViewAsType(source, R.id.pci_logo, "field 'pciImg'", ImageView.class);
    target.dobEditText = Utils.findRequiredViewAsType(source, R.id.main_dob_edit, "field 'dobEditText'", TextEditor.class);
    // Optional lookups return null instead of throwing when the layout has no view with that id.
    target.profilePhoto = Utils.findOptionalViewAsType(source, R.id.profile_img, "field 'profilePhoto'", ImageView.class);
    target.tncView = Utils.findOptionalViewAsType(source, R.id.main_tnc, "field 'tncView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second call, which would otherwise null the fields of an already released
    // target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Dropping each view reference stops the activity from holding views after it is unbound.
    target.tncText = null;
    target.ppText = null;
    target.footerTitle = null;
    target.edName = null;
    target.edEmail = null;
    target.edMobile = null;
    target.changeBankText = null;
    target.dobIconImageView = null;
    target.squestionSpinner = null;
    target.sqCustomEditText = null;
    target.sqCustomInputLayout = null;
    target.sqEditText = null;
    target.passwordEditText = null;
    target.passwordEditText1 = null;
    target.loginBtn = null;
    target.headingTextView = null;
    target.pciImg = null;
    target.dobEditText = null;
    target.profilePhoto = null;
    target.tncView = null;

    // Clearing the target both releases the activity and arms the guard above for any later call.
    this.target = null;
  }
}
