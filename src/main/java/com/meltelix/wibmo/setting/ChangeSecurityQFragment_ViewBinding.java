/*
 * Binds the seven views of the change-secret-question fragment. The constructor looks each one up
 * by id in the inflated view and assigns it to the matching fragment field. unbind sets every
 * field back to null and drops the target, so the fragment must not touch these views afterwards.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class ChangeSecurityQFragment_ViewBinding<T extends ChangeSecurityQFragment> implements Unbinder {
  protected T target;

  public ChangeSecurityQFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if its id is missing from the layout or
    // the view has another type; pwdEt and both question editors are bound as TextEditor.
    target.squestionSpinner = Utils.findRequiredViewAsType(source, R.id.secret_question_spinner_v2, "field 'squestionSpinner'", Spinner.class);
    target.mainView = Utils.findRequiredViewAsType(source, R.id.sv_main_screen, "field 'mainView'", ScrollView.class);
    target.waitView = Utils.findRequiredViewAsType(source, R.id.rl_wait_screen, "field 'waitView'", LinearLayout.class);
    target.pwdEt = Utils.findRequiredViewAsType(source, R.id.main_pwd_edit, "field 'pwdEt'", TextEditor.class);
    target.sqCustomEditText = Utils.findRequiredViewAsType(source, R.id.main_secret_question_qedit, "field 'sqCustomEditText'", TextEditor.class);
    target.saEditText = Utils.findRequiredViewAsType(source, R.id.main_secret_question_aedit, "field 'saEditText'", TextEditor.class);
    target.cpButton = Utils.findRequiredViewAsType(source, R.id.main_btnSave, "field 'cpButton'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.squestionSpinner = null;
    target.mainView = null;
    target.waitView = null;
    target.pwdEt = null;
    target.sqCustomEditText = null;
    target.saEditText = null;
    target.cpButton = null;

    this.target = null;
  }
}
