/*
 * Generated ButterKnife binder for one plan row. The constructor looks up the description,
 * validity and talktime text views and the amount button in the row view and stores them in the
 * holder's fields; a lookup fails if an id is absent or has another type. unbind clears those
 * fields so the holder stops pointing at the views.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class RechargePlansFragment$PlansListViewHolder_ViewBinding<T extends RechargePlansFragment.PlansListViewHolder> implements Unbinder {
    protected T target;

    public RechargePlansFragment$PlansListViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.planDesc = Utils.findRequiredViewAsType(source, R.id.planDesc, "field 'planDesc'", TextView.class);
        target.validFor = Utils.findRequiredViewAsType(source, R.id.validFor, "field 'validFor'", TextView.class);
        target.talktime = Utils.findRequiredViewAsType(source, R.id.talktime, "field 'talktime'", TextView.class);
        target.planAmt = Utils.findRequiredViewAsType(source, R.id.planAmount, "field 'planAmt'", Button.class);
    }

    @Override public void unbind() {
        T target = this.target;
        // A second unbind is rejected because the first one already nulled the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.planDesc = null;
        target.validFor = null;
        target.talktime = null;
        target.planAmt = null;

        this.target = null;
    }
}
