/*
 * Binds the fingerprint screen's views and click handlers to its activity. The constructor finds
 * the three action buttons and stores each, typed, in its field. It keeps the raw views and
 * attaches debouncing listeners that call enroll(), doTestAuth() or cancelAuth() on the target.
 * The other three views are only stored. unbind() nulls all six fields, detaches the three
 * listeners and clears the target, after which a second call throws.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ManageFingerprintActivity_ViewBinding<T extends ManageFingerprintActivity> implements Unbinder {
  protected T target;

  /**
   * The three views with listeners are kept here, apart from the target's fields, so unbind() can
   * still reach them to remove the listeners.
   */
  private View enrollButtonView;

  private View doTestAuthButtonView;

  private View stopAuthButtonView;

  /**
   * target is final because the anonymous listeners below call back into it.
   */
  public ManageFingerprintActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // One lookup serves both the field and the click method, and both names appear in the
    // exception if the id is absent.
    view = Utils.findRequiredView(source, R.id.enroll_button, "field 'enrollButton' and method 'enroll'");
    target.enrollButton = Utils.castView(view, R.id.enroll_button, "field 'enrollButton'", Button.class);
    enrollButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive before the previous click has finished
    // being handled, so a quick double tap runs enroll() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.enroll();
      }
    });
    view = Utils.findRequiredView(source, R.id.do_test_auth_button, "field 'doTestAuthButton' and method 'doTestAuth'");
    target.doTestAuthButton = Utils.castView(view, R.id.do_test_auth_button, "field 'doTestAuthButton'", Button.class);
    doTestAuthButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doTestAuth();
      }
    });
    view = Utils.findRequiredView(source, R.id.stop_auth_button, "field 'stopAuthButton' and method 'cancelAuth'");
    target.stopAuthButton = Utils.castView(view, R.id.stop_auth_button, "field 'stopAuthButton'", Button.class);
    stopAuthButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.cancelAuth();
      }
    });
    target.deactivateButton = Utils.findRequiredViewAsType(source, R.id.deactivate_button, "field 'deactivateButton'", Button.class);
    target.pwdEt = Utils.findRequiredViewAsType(source, R.id.main_pwd_edit, "field 'pwdEt'", EditText.class);
    target.currentStatusTextView = Utils.findRequiredViewAsType(source, R.id.current_status, "field 'currentStatusTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.enrollButton = null;
    target.doTestAuthButton = null;
    target.stopAuthButton = null;
    target.deactivateButton = null;
    target.pwdEt = null;
    target.currentStatusTextView = null;

    // Removing the listeners ends the views' references to the target through the anonymous
    // classes.
    enrollButtonView.setOnClickListener(null);
    enrollButtonView = null;
    doTestAuthButtonView.setOnClickListener(null);
    doTestAuthButtonView = null;
    stopAuthButtonView.setOnClickListener(null);
    stopAuthButtonView = null;

    // Cleared last; a later unbind() then hits the null check and throws.
    this.target = null;
  }
}
