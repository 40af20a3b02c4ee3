/*
 * Assigns the fragment's three view fields from its inflated view and nulls them on unbind. The
 * fragment's verificationText, verifyButton and verificationDiscText must therefore keep these ids
 * and widget types. findRequiredViewAsType fails if a view is missing or of another class. unbind
 * throws on a second call, because target is cleared after the first.
 */
package com.meltelix.wibmo.setting;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SimVerificationIndicatorFragment_ViewBinding<T extends SimVerificationIndicatorFragment> implements Unbinder {
    protected T target;

    public SimVerificationIndicatorFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.verificationText = Utils.findRequiredViewAsType(source, R.id.device_verification_text, "field 'verificationText'", TextView.class);
        target.verifyButton = Utils.findRequiredViewAsType(source, R.id.verify_button, "field 'verifyButton'", Button.class);
        // verificationDiscText is the view whose visibility follows the shared verified flag in
        // both the fragment and its host activity.
        target.verificationDiscText = Utils.findRequiredViewAsType(source, R.id.device_verification_disc, "field 'verificationDiscText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.verificationText = null;
        target.verifyButton = null;
        target.verificationDiscText = null;

        this.target = null;
    }
}
