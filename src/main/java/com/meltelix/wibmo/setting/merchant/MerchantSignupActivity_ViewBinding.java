/*
 * Binds the frame container and the three step headers of MerchantSignupActivity by id from a
 * source view, and clears them on unbind. Every lookup is required, so a missing id or a wrong
 * view type makes the constructor throw, naming the quoted field.
 */
package com.meltelix.wibmo.setting.merchant;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class MerchantSignupActivity_ViewBinding<T extends MerchantSignupActivity> implements Unbinder {
  protected T target;

  public MerchantSignupActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.merchantSignupLayout = Utils.findRequiredViewAsType(source, R.id.merchant_signup, "field 'merchantSignupLayout'", FrameLayout.class);
    target.titleStoreDetails = Utils.findRequiredViewAsType(source, R.id.titleStoreDetails, "field 'titleStoreDetails'", TextView.class);
    target.titleBankDetails = Utils.findRequiredViewAsType(source, R.id.titleBankDetails, "field 'titleBankDetails'", TextView.class);
    target.titleConfirmation = Utils.findRequiredViewAsType(source, R.id.titleConfirmation, "field 'titleConfirmation'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of unbind, so unbinding twice throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.merchantSignupLayout = null;
    target.titleStoreDetails = null;
    target.titleBankDetails = null;
    target.titleConfirmation = null;

    this.target = null;
  }
}
