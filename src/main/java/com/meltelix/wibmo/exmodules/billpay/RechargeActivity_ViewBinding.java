/*
 * Binds the views of a recharge screen's layout to fields of a RechargeActivity and later releases
 * them, following the Butter Knife Unbinder contract. The constructor looks up each view by
 * resource id in the source view and stores it on the target. unbind nulls those same fields and
 * then the stored target, so it pairs with exactly one earlier construction.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.core.android.ui.TintImageView;
import com.meltelix.wibmo.hdfc.R;

public class RechargeActivity_ViewBinding<T extends RechargeActivity> implements Unbinder {
  protected T target;

  public RechargeActivity_ViewBinding(T target, View source) {
    this.target = target;

    // A required lookup throws if the id is absent from the inflated layout. The quoted string
    // only names the field in that error message.
    target.pickFromContactView = Utils.findRequiredView(source, R.id.pick_from_contacts, "field 'pickFromContactView'");
    target.phoneNumberEditText = Utils.findRequiredViewAsType(source, R.id.main_mobile, "field 'phoneNumberEditText'", EditText.class);
    target.rcPhTypeRadioGroup = Utils.findRequiredViewAsType(source, R.id.rc_ph_type_value, "field 'rcPhTypeRadioGroup'", RadioGroup.class);
    target.myNumberView = Utils.findRequiredView(source, R.id.my_number_ll, "field 'myNumberView'");
    target.orView = Utils.findRequiredView(source, R.id.or1, "field 'orView'");
    target.pageiconImageView = Utils.findRequiredViewAsType(source, R.id.page_icon, "field 'pageiconImageView'", ImageView.class);
    // This view is cast to the app's TintImageView, so the layout must declare that class for
    // page_circle_bg, not a plain ImageView.
    target.pageCircleBgImageView = Utils.findRequiredViewAsType(source, R.id.page_circle_bg, "field 'pageCircleBgImageView'", TintImageView.class);
    target.myNumbersSpinner = Utils.findRequiredViewAsType(source, R.id.myNumberSpinner, "field 'myNumbersSpinner'", Spinner.class);
    target.rechargeFooterTextView = Utils.findRequiredViewAsType(source, R.id.recharge_footer_tv, "field 'rechargeFooterTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call fails fast instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.pickFromContactView = null;
    target.phoneNumberEditText = null;
    target.rcPhTypeRadioGroup = null;
    target.myNumberView = null;
    target.orView = null;
    target.pageiconImageView = null;
    target.pageCircleBgImageView = null;
    target.myNumbersSpinner = null;
    target.rechargeFooterTextView = null;

    this.target = null;
  }
}
