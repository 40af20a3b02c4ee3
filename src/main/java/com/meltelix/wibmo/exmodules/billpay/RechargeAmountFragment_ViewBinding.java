/*
 * Binds the recharge amount fragment's form views to fields of a RechargeAmountFragment: operator
 * and type spinners, mobile number and amount inputs, the prepaid/postpaid radio group, and the
 * pay and plan buttons. Debounced listeners on the pay and view-plan buttons call the target's
 * doPay and showPlans. The two button views are kept so unbind can detach them. Every lookup here
 * is required, so the fragment's layout must contain each id or construction throws.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class RechargeAmountFragment_ViewBinding<T extends RechargeAmountFragment> implements Unbinder {
  protected T target;

  /**
   * Held for listener removal in unbind, separate from the target's own field.
   */
  private View payButtonView;

  private View viewPlanView;

  public RechargeAmountFragment_ViewBinding(final T target, View source) {
    this.target = target;

    target.operatorSpinner = Utils.findRequiredViewAsType(source, R.id.operatorSpinner, "field 'operatorSpinner'", Spinner.class);
    target.rcTypeSpinner = Utils.findRequiredViewAsType(source, R.id.rcTypeSpinner, "field 'rcTypeSpinner'", Spinner.class);
    target.mobileNumberEdt = Utils.findRequiredViewAsType(source, R.id.recharge_mobile_num, "field 'mobileNumberEdt'", EditText.class);
    target.selectButton = Utils.findRequiredViewAsType(source, R.id.select_contact, "field 'selectButton'", Button.class);
    View view;
    view = Utils.findRequiredView(source, R.id.main_btn_pay, "field 'payButton' and method 'doPay'");
    target.payButton = Utils.castView(view, R.id.main_btn_pay, "field 'payButton'", Button.class);
    payButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.doPay();
      }
    });
    view = Utils.findRequiredView(source, R.id.view_plan, "field 'viewPlan' and method 'showPlans'");
    // Unlike the activity binding, viewPlan is cast to Button, so the view_plan id must be a
    // Button or a subclass of it.
    target.viewPlan = Utils.castView(view, R.id.view_plan, "field 'viewPlan'", Button.class);
    viewPlanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View p0) {
        target.showPlans();
      }
    });
    target.amountEditText = Utils.findRequiredViewAsType(source, R.id.input_amount, "field 'amountEditText'", EditText.class);
    target.txtLabel = Utils.findRequiredViewAsType(source, R.id.input_label, "field 'txtLabel'", TextView.class);
    target.serviceGroup = Utils.findRequiredViewAsType(source, R.id.service_group, "field 'serviceGroup'", RadioGroup.class);
    target.radioPrepaid = Utils.findRequiredViewAsType(source, R.id.rd_prepaid, "field 'radioPrepaid'", RadioButton.class);
    target.radioPostPaid = Utils.findRequiredViewAsType(source, R.id.rd_postpaid, "field 'radioPostPaid'", RadioButton.class);
    target.rcTypeLinearLayout = Utils.findRequiredView(source, R.id.ll_rc_type, "field 'rcTypeLinearLayout'");
    target.processingLayout = Utils.findRequiredViewAsType(source, R.id.processingScreen, "field 'processingLayout'", LinearLayout.class);
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.rechargeAmountScreen, "field 'mainLayout'", LinearLayout.class);
    target.rechargeFooterTextView = Utils.findRequiredViewAsType(source, R.id.recharge_footer_tv, "field 'rechargeFooterTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A cleared target means this binding was already released; calling again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.operatorSpinner = null;
    target.rcTypeSpinner = null;
    target.mobileNumberEdt = null;
    target.selectButton = null;
    target.payButton = null;
    target.viewPlan = null;
    target.amountEditText = null;
    target.txtLabel = null;
    target.serviceGroup = null;
    target.radioPrepaid = null;
    target.radioPostPaid = null;
    target.rcTypeLinearLayout = null;
    target.processingLayout = null;
    target.mainLayout = null;
    target.rechargeFooterTextView = null;

    // The buttons are reached through the kept views because the target fields were just nulled.
    // Afterwards the kept views are dropped too, so the binding holds no views.
    payButtonView.setOnClickListener(null);
    payButtonView = null;
    viewPlanView.setOnClickListener(null);
    viewPlanView = null;

    // Nulling the target last makes any later unbind hit the guard above.
    this.target = null;
  }
}
