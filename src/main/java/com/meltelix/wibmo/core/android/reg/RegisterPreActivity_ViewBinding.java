/*
 * Connects the views of a RegisterPreActivity to its fields and the submit button's click to
 * doUserProgramRegCheck, and undoes both in unbind. Each lookup is required, so a layout lacking
 * any of the four IDs fails during construction with a message naming the field.
 */
package com.meltelix.wibmo.core.android.reg;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

public class RegisterPreActivity_ViewBinding<T extends RegisterPreActivity> implements Unbinder {
  protected T target;

  private View loginBtnView;

  @UiThread
  public RegisterPreActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mobileEdit = Utils.findRequiredViewAsType(source, R.id.mobile_edit, "field 'mobileEdit'", TextEditor.class);
    target.referralCodeEdit = Utils.findRequiredViewAsType(source, R.id.referral_code_edit, "field 'referralCodeEdit'", TextEditor.class);
    view = Utils.findRequiredView(source, R.id.main_btnSubmit, "field 'loginBtn' and method 'doUserProgramRegCheck'");
    target.loginBtn = Utils.castView(view, R.id.main_btnSubmit, "field 'loginBtn'", Button.class);
    loginBtnView = view;
    // DebouncingOnClickListener ignores clicks that arrive too close together, so a double tap
    // does not start two registration checks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doUserProgramRegCheck();
      }
    });
    target.banklogo = Utils.findRequiredViewAsType(source, R.id.pci_logo, "field 'banklogo'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind may run only once; target is cleared first, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mobileEdit = null;
    target.referralCodeEdit = null;
    target.loginBtn = null;
    target.banklogo = null;

    // Removing the listener stops the button from keeping a reference to target.
    loginBtnView.setOnClickListener(null);
    loginBtnView = null;
  }
}
