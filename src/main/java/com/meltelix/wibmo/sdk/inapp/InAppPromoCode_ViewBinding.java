/*
 * Connects InAppPromoCode to its layout: it fills the edit field, progress bar and both text
 * buttons from the source view and routes clicks on Apply and Cancel to apply() and cancel(). A
 * missing view or one of the wrong type fails at bind time. unbind() reverses this by clearing the
 * fields and click listeners.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

public class InAppPromoCode_ViewBinding<T extends InAppPromoCode> implements Unbinder {
    protected T target;

    /**
     * Apply button, kept so unbind can remove its listener.
     */
    private View view2131755513;

    private View view2131755232;

    /**
     * Each button is looked up once and used both to set the field and to attach the listener.
     */
    public InAppPromoCode_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        target.promoCodeEdit = Utils.findRequiredViewAsType(source, R.id.promo_code_edit, "field 'promoCodeEdit'", EditText.class);
        target.smoothprogressbar = Utils.findRequiredViewAsType(source, com.meltelix.wibmo.sdk.R.id.smoothprogressbar, "field 'smoothprogressbar'", SmoothProgressBar.class);
        view = Utils.findRequiredView(source, R.id.cancel_textbutton, "field 'cancelButton' and method 'cancel'");
        target.cancelButton = Utils.castView(view, R.id.cancel_textbutton, "field 'cancelButton'", TextView.class);
        view2131755232 = view;
        // The debouncing listener drops a second tap that comes before the first has been handled.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.cancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.apply_textbutton, "field 'applyButton' and method 'apply'");
        target.applyButton = Utils.castView(view, R.id.apply_textbutton, "field 'applyButton'", TextView.class);
        view2131755513 = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.apply();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because target is nulled at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.promoCodeEdit = null;
        target.smoothprogressbar = null;
        target.cancelButton = null;
        target.applyButton = null;

        // Listeners are removed so the views no longer call into the cleared target.
        view2131755232.setOnClickListener(null);
        view2131755232 = null;
        view2131755513.setOnClickListener(null);
        view2131755513 = null;

        this.target = null;
    }
}
