/*
 * Connects the filter activity's checkbox and button fields to views in its layout and later
 * disconnects them. The constructor looks up all eight checkboxes and both buttons as required
 * views, which throw when missing or of another type. It gives the apply and cancel buttons
 * debouncing listeners that call applyTxnFilter and doCancel. unbind clears every field and both
 * listeners, and works only once.
 */
package com.meltelix.wibmo.wallet.account;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class TransactionFilterActivity_ViewBinding<T extends TransactionFilterActivity> implements Unbinder {
    protected T target;

    private View applyButtonView;
    private View cancelButtonView;

    public TransactionFilterActivity_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // The checkboxes get no listener here; the activity attaches its own check listener after
        // binding.
        target.ffCredit = Utils.findRequiredViewAsType(source, R.id.credit, "field 'ffCredit'", CheckBox.class);
        target.ffDebit = Utils.findRequiredViewAsType(source, R.id.debit, "field 'ffDebit'", CheckBox.class);
        target.ttCard = Utils.findRequiredViewAsType(source, R.id.card, "field 'ttCard'", CheckBox.class);
        target.ttIAP = Utils.findRequiredViewAsType(source, R.id.iap, "field 'ttIAP'", CheckBox.class);
        target.ttWallet = Utils.findRequiredViewAsType(source, R.id.wallet, "field 'ttWallet'", CheckBox.class);
        target.ttMVisa = Utils.findRequiredViewAsType(source, R.id.mVisa, "field 'ttMVisa'", CheckBox.class);
        target.ttMasterPassQR = Utils.findRequiredViewAsType(source, R.id.masterQr, "field 'ttMasterPassQR'", CheckBox.class);
        target.ttRupayQR = Utils.findRequiredViewAsType(source, R.id.rupayQr, "field 'ttRupayQR'", CheckBox.class);

        view = Utils.findRequiredView(source, R.id.btnApply, "field 'btnApply' and method 'applyTxnFilter'");
        target.btnApply = Utils.castView(view, R.id.btnApply, "field 'btnApply'", Button.class);
        applyButtonView = view;
        // The debouncing listener ignores further clicks until the main thread runs the re-enable
        // step posted by the first one, so a fast double tap applies the filter once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.applyTxnFilter();
            }
        });

        view = Utils.findRequiredView(source, R.id.btnCancel, "field 'btnCancel' and method 'doCancel'");
        target.btnCancel = Utils.castView(view, R.id.btnCancel, "field 'btnCancel'", Button.class);
        cancelButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.doCancel();
            }
        });
    }

    @Override
    public void unbind() {
        // A second call finds target null and throws.
        T target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        target.ffCredit = null;
        target.ffDebit = null;
        target.ttCard = null;
        target.ttIAP = null;
        target.ttWallet = null;
        target.ttMVisa = null;
        target.ttMasterPassQR = null;
        target.ttRupayQR = null;
        target.btnApply = null;
        target.btnCancel = null;

        // The button views are kept in their own fields, so their listeners can be cleared after
        // the target's fields are nulled.
        applyButtonView.setOnClickListener(null);
        applyButtonView = null;

        cancelButtonView.setOnClickListener(null);
        cancelButtonView = null;

        this.target = null;
    }

}
