/*
 * Connects a recharge status screen's views to the activity's fields and routes taps on the OK
 * button to the activity's submit method. The constructor resolves each view by id from the source
 * view, checking the type where the field is typed. It keeps the OK button in a separate field so
 * the click listener can be detached later. unbind reverses this: it nulls every bound field,
 * removes the listener, then drops the target, so a second call throws.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class RechargeProcessActivity_ViewBinding<T extends RechargeProcessActivity> implements Unbinder {
    protected T target;

    private View okClickView;

    public RechargeProcessActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // The OK button is looked up once as a plain view and then cast, so the same instance
        // serves both the field and the click binding. The description string names both uses in
        // any lookup failure message.
        view = Utils.findRequiredView(source, R.id.rc_status_btnOkay, "field 'btnOk' and method 'submit'");
        target.btnOk = Utils.castView(view, R.id.rc_status_btnOkay, "field 'btnOk'", Button.class);
        // Kept so unbind can remove the listener even after the activity's field has been cleared.
        okClickView = view;
        ((View) view).setOnClickListener(new DebouncingOnClickListener() {
            // The debouncing listener drops clicks that follow too quickly after the previous one,
            // so a fast double tap normally reaches submit only once.
            @Override public void doClick(View view) {
                target.submit(view);
            }
        });
        // The two vertical line views are stored as plain View with no type check, unlike the
        // typed lookups that follow.
        target.viewVerticalLineAuth = Utils.findRequiredView(source, R.id.vrtclLnAuth, "field 'viewVerticalLineAuth'");
        target.viewVerticalLinePayment = Utils.findRequiredView(source, R.id.vrtclLnPayment, "field 'viewVerticalLinePayment'");
        target.rcImageAuth = Utils.findRequiredViewAsType(source, R.id.image_auth_symbol, "field 'rcImageAuth'", ImageView.class);
        target.rcImagePayment = Utils.findRequiredViewAsType(source, R.id.image_payment_symbol, "field 'rcImagePayment'", ImageView.class);
        target.rcImageStatus = Utils.findRequiredViewAsType(source, R.id.image_recharge_symbol, "field 'rcImageStatus'", ImageView.class);
        target.rcRechargeStatusMessage = Utils.findRequiredViewAsType(source, R.id.rechargeStatusMessage, "field 'rcRechargeStatusMessage'", TextView.class);
        target.subscriberId = Utils.findRequiredViewAsType(source, R.id.rcSubscriberID, "field 'subscriberId'", TextView.class);
        target.rcDate = Utils.findRequiredViewAsType(source, R.id.rcStatusDate, "field 'rcDate'", TextView.class);
        target.rcAmount = Utils.findRequiredViewAsType(source, R.id.rc_txn_merchant_amount, "field 'rcAmount'", TextView.class);
        target.rcStatus = Utils.findRequiredViewAsType(source, R.id.rechargeStatusTxt, "field 'rcStatus'", TextView.class);
        target.rcOrderId = Utils.findRequiredViewAsType(source, R.id.rechargeStatusTxnID, "field 'rcOrderId'", TextView.class);
        target.rcTransactionId = Utils.findRequiredViewAsType(source, R.id.rechargeStatusWibmoID, "field 'rcTransactionId'", TextView.class);
        target.rcOperatorDesc = Utils.findRequiredViewAsType(source, R.id.rcOperatorDesc, "field 'rcOperatorDesc'", TextView.class);
        target.rechargeIndicator = Utils.findRequiredViewAsType(source, R.id.rechargeIndicator, "field 'rechargeIndicator'", ImageView.class);
        target.paymentIndicator = Utils.findRequiredViewAsType(source, R.id.paymentIndicator, "field 'paymentIndicator'", ImageView.class);
        target.authIndicator = Utils.findRequiredViewAsType(source, R.id.authIndicator, "field 'authIndicator'", ImageView.class);
        target.rcOperatorImg = Utils.findRequiredViewAsType(source, R.id.operatorImg, "field 'rcOperatorImg'", ImageView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.rechargeStatusSwipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
        target.swipeRefreshTxt = Utils.findRequiredViewAsType(source, R.id.swipeRefreshTxt, "field 'swipeRefreshTxt'", TextView.class);
        target.processingLayout = Utils.findRequiredViewAsType(source, R.id.processingLayout, "field 'processingLayout'", FrameLayout.class);
        target.mainLayout = Utils.findRequiredViewAsType(source, R.id.mainLayout, "field 'mainLayout'", LinearLayout.class);
    }

    @Override public void unbind() {
        T target = this.target;
        // Rejects a repeat unbind, because the first unbind left the target null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.btnOk = null;
        target.viewVerticalLineAuth = null;
        target.viewVerticalLinePayment = null;
        target.rcImageAuth = null;
        target.rcImagePayment = null;
        target.rcImageStatus = null;
        target.rcRechargeStatusMessage = null;
        target.subscriberId = null;
        target.rcDate = null;
        target.rcAmount = null;
        target.rcStatus = null;
        target.rcOrderId = null;
        target.rcTransactionId = null;
        target.rcOperatorDesc = null;
        target.rechargeIndicator = null;
        target.paymentIndicator = null;
        target.authIndicator = null;
        target.rcOperatorImg = null;
        target.swipeRefreshLayout = null;
        target.swipeRefreshTxt = null;
        target.processingLayout = null;
        target.mainLayout = null;

        // The listener is removed before the reference is dropped, so the button no longer holds a
        // callback into the activity.
        okClickView.setOnClickListener(null);
        okClickView = null;

        // Clearing the target last makes any later unbind fail the null check above.
        this.target = null;
    }
}
