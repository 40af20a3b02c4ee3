/*
 * Binds the change-PIN fragment's four views. The constructor looks each one up by id in the
 * inflated view and assigns it to the matching fragment field, and unbind nulls those fields and
 * drops the target.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ChangePassswordFragment_ViewBinding<T extends ChangePassswordFragment> implements Unbinder {
  protected T target;

  public ChangePassswordFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Fails with an exception naming the field if the id is missing from the layout or the view
    // has another type.
    target.cpButton = Utils.findRequiredViewAsType(source, R.id.main_btnSave, "field 'cpButton'", Button.class);
    target.pwdEt = Utils.findRequiredViewAsType(source, R.id.main_pwd_edit, "field 'pwdEt'", EditText.class);
    target.newPwdEt = Utils.findRequiredViewAsType(source, R.id.main_newpwd_edit, "field 'newPwdEt'", EditText.class);
    target.confirmNewPwdEt = Utils.findRequiredViewAsType(source, R.id.main_newpwd_edit2, "field 'confirmNewPwdEt'", EditText.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cpButton = null;
    target.pwdEt = null;
    target.newPwdEt = null;
    target.confirmNewPwdEt = null;

    this.target = null;
  }
}
