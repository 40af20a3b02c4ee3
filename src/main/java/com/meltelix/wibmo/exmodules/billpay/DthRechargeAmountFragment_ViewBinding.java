/*
 * Connects a DthRechargeAmountFragment to its inflated layout. The constructor looks up each
 * required view by id in source, casts it to the field's type, stores it on the target, and wires
 * the pay button to doPay. unbind reverses this once, nulling every bound field and detaching the
 * click listener. Calling unbind a second time throws, because target has already been cleared.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class DthRechargeAmountFragment_ViewBinding<T extends DthRechargeAmountFragment> implements Unbinder {
  /**
   * Held until unbind, which treats null here as proof that the bindings were already cleared.
   */
  protected T target;

  /**
   * Kept apart from target.payButton so unbind can still remove the click listener after that
   * field has been nulled.
   */
  private View payButtonView;

  public DthRechargeAmountFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.operatorSpinner = Utils.findRequiredViewAsType(source, R.id.operatorSpinner, "field 'operatorSpinner'", Spinner.class);
    // Fetched as a plain View first so the same instance backs both the payButton field and the
    // click listener. A missing id makes Butter Knife throw with this description text.
    view = Utils.findRequiredView(source, R.id.main_btn_pay, "field 'payButton' and method 'doPay'");
    target.payButton = Utils.castView(view, R.id.main_btn_pay, "field 'payButton'", Button.class);
    payButtonView = view;
    // The debouncing listener drops extra taps that arrive before it re-enables, so a quick double
    // tap calls doPay only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.doPay();
      }
    });
    target.viewPlan = Utils.findRequiredView(source, R.id.ll_view_plan, "field 'viewPlan'");
    target.amountEditText = Utils.findRequiredViewAsType(source, R.id.input_amount, "field 'amountEditText'", EditText.class);
    target.subScriberId = Utils.findRequiredViewAsType(source, R.id.edtTxtSubscriberId, "field 'subScriberId'", EditText.class);
    target.processingLayout = Utils.findRequiredViewAsType(source, R.id.processingScreen, "field 'processingLayout'", LinearLayout.class);
    target.mainLayout = Utils.findRequiredViewAsType(source, R.id.rechargeAmountScreen, "field 'mainLayout'", LinearLayout.class);
    target.layoutContact = Utils.findRequiredViewAsType(source, R.id.layoutContactIcon, "field 'layoutContact'", FrameLayout.class);
    target.rechargeFooterTextView = Utils.findRequiredViewAsType(source, R.id.recharge_footer_tv, "field 'rechargeFooterTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.operatorSpinner = null;
    target.payButton = null;
    target.viewPlan = null;
    target.amountEditText = null;
    target.subScriberId = null;
    target.processingLayout = null;
    target.mainLayout = null;
    target.layoutContact = null;
    target.rechargeFooterTextView = null;

    // Removing the listener drops the anonymous class's reference to the fragment, so the button
    // no longer keeps the fragment reachable.
    payButtonView.setOnClickListener(null);
    payButtonView = null;

    this.target = null;
  }
}
