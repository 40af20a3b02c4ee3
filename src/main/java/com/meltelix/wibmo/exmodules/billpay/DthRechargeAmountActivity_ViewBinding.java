/*
 * Wires a DTH recharge activity to its layout by looking up each required view by ID and storing
 * it in the target's fields. It sets a debounced click listener on the pay button that calls
 * doPay. unbind reverses this: it nulls every field, removes the listener and clears the target,
 * and a second call throws.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class DthRechargeAmountActivity_ViewBinding<T extends DthRechargeAmountActivity> implements Unbinder {
    protected T target;

    /**
     * Kept separately from target.payButton so unbind can remove the click listener after the
     * target's fields are nulled.
     */
    private View payButtonView;

    /**
     * Must run after the activity's layout is set, since every lookup is required and fails with
     * IllegalStateException naming the field when a view is missing or of the wrong type.
     */
    public DthRechargeAmountActivity_ViewBinding(final T target, View source) {
        this.target = target;

        target.operatorSpinner = Utils.findRequiredViewAsType(source, R.id.operatorSpinner, "field 'operatorSpinner'", Spinner.class);
        View view = Utils.findRequiredView(source, R.id.main_btn_pay, "field 'payButton' and method 'doPay'");
        target.payButton = Utils.castView(view, R.id.main_btn_pay, "field 'payButton'", Button.class);
        payButtonView = view;
        // DebouncingOnClickListener ignores further taps until the current one has been handled on
        // the main thread, so a quick double tap on pay calls doPay once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.doPay();
            }
        });
        target.viewPlan = Utils.findRequiredView(source, R.id.ll_view_plan, "field 'viewPlan'");
        target.amountEditText = Utils.findRequiredViewAsType(source, R.id.input_amount, "field 'amountEditText'", EditText.class);
        target.subScriberId = Utils.findRequiredViewAsType(source, R.id.edtTxtSubscriberId, "field 'subScriberId'", EditText.class);
        target.processingLayout = Utils.findRequiredViewAsType(source, R.id.processingScreen, "field 'processingLayout'", LinearLayout.class);
        target.mainLayout = Utils.findRequiredViewAsType(source, R.id.rechargeAmountScreen, "field 'mainLayout'", LinearLayout.class);
        target.dthView = Utils.findRequiredViewAsType(source, R.id.rcOperatorTypeImg, "field 'dthView'", ImageView.class);
        target.rechargeFooterTextView = Utils.findRequiredViewAsType(source, R.id.recharge_footer_tv, "field 'rechargeFooterTextView'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a second call fails here instead of silently
        // doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.operatorSpinner = null;
        target.payButton = null;
        target.viewPlan = null;
        target.amountEditText = null;
        target.subScriberId = null;
        target.processingLayout = null;
        target.mainLayout = null;
        target.dthView = null;
        target.rechargeFooterTextView = null;

        // Removing the listener drops the anonymous listener's reference to the target so the
        // activity is not kept alive by the view.
        payButtonView.setOnClickListener(null);
        payButtonView = null;

        this.target = null;
    }
}
