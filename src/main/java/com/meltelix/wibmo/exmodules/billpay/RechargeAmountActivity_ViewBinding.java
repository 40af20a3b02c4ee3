/*
 * Binds the recharge amount activity's layout to fields of a RechargeAmountActivity and wires two
 * click handlers, following the Butter Knife Unbinder contract. The constructor assigns every
 * field from the source view and attaches debounced listeners that call the target's doPay and
 * showPlans. It keeps the two clicked views so unbind can detach those listeners after nulling the
 * fields. After unbind the stored target is null, and a second call throws.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.core.android.ui.TintImageView;
import com.meltelix.wibmo.hdfc.R;

public class RechargeAmountActivity_ViewBinding<T extends RechargeAmountActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the listener; the target's payButton field is nulled
   * separately.
   */
  private View payButtonView;

  private View viewPlanView;

  public RechargeAmountActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.operatorSpinner = Utils.findRequiredViewAsType(source, R.id.operatorSpinner, "field 'operatorSpinner'", Spinner.class);
    target.rcTypeSpinner = Utils.findRequiredViewAsType(source, R.id.rcTypeSpinner, "field 'rcTypeSpinner'", Spinner.class);
    target.phoneTypeSpinner = Utils.findRequiredViewAsType(source, R.id.phoneTypeSpinner, "field 'phoneTypeSpinner'", Spinner.class);
    target.phNumber = Utils.findRequiredViewAsType(source, R.id.value_phone_number, "field 'phNumber'", TextView.class);
    target.phName = Utils.findRequiredViewAsType(source, R.id.value_phone_name, "field 'phName'", TextView.class);
    // One local is reused for both clickable views, so each must be copied into its field and its
    // kept view before the next lookup overwrites it.
    View view;
    view = Utils.findRequiredView(source, R.id.main_btn_pay, "field 'payButton' and method 'doPay'");
    target.payButton = Utils.castView(view, R.id.main_btn_pay, "field 'payButton'", Button.class);
    payButtonView = view;
    // Butter Knife's debouncing listener ignores further clicks on any debounced view until the
    // current frame's click has been handled, so a quick double tap runs doPay once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.doPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.ll_view_plan, "field 'viewPlan' and method 'showPlans'");
    // viewPlan is stored as a plain View with no cast, so any view type may carry the ll_view_plan
    // id.
    target.viewPlan = view;
    viewPlanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.showPlans();
      }
    });
    target.amountEditText = Utils.findRequiredViewAsType(source, R.id.input_amount, "field 'amountEditText'", EditText.class);
    target.imageViewProfile = Utils.findRequiredViewAsType(source, R.id.profile_img, "field 'imageViewProfile'", ImageView.class);
    target.rcTypeLinearLayout = Utils.findRequiredView(source, R.id.ll_rc_type, "field 'rcTypeLinearLayout'");
    // Optional lookups return null when the id is missing, so the target must null-check
    // rcOperatorTypeImg, layoutContactIcon and tintImageView before use.
    target.rcOperatorTypeImg = Utils.findOptionalViewAsType(source, R.id.rcOperatorTypeImg, "field 'rcOperatorTypeImg'", ImageView.class);
    target.layoutContactIcon = Utils.findOptionalViewAsType(source, R.id.layoutContactIcon, "field 'layoutContactIcon'", FrameLayout.class);
    target.processingLayout = Utils.findRequiredViewAsType(source, R.id.processingScreen, "field 'processingLayout'", LinearLayout.class);
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.rechargeAmountScreen, "field 'mainLayout'", LinearLayout.class);
    target.tintImageView = Utils.findOptionalViewAsType(source, R.id.tintImage, "field 'tintImageView'", TintImageView.class);
    target.rechargeFooterTextView = Utils.findRequiredViewAsType(source, R.id.recharge_footer_tv, "field 'rechargeFooterTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means this binding was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.operatorSpinner = null;
    target.rcTypeSpinner = null;
    target.phoneTypeSpinner = null;
    target.phNumber = null;
    target.phName = null;
    target.payButton = null;
    target.viewPlan = null;
    target.amountEditText = null;
    target.imageViewProfile = null;
    target.rcTypeLinearLayout = null;
    target.rcOperatorTypeImg = null;
    target.layoutContactIcon = null;
    target.processingLayout = null;
    target.mainLayout = null;
    target.tintImageView = null;
    target.rechargeFooterTextView = null;

    // The kept views still reference the buttons after payButton and viewPlan were nulled, so
    // listener removal goes through them.
    payButtonView.setOnClickListener(null);
    payButtonView = null;
    viewPlanView.setOnClickListener(null);
    viewPlanView = null;

    this.target = null;
  }
}
