/*
 * Binds the plans fragment's list and pull-to-refresh layout from the inflated root view into its
 * fields. Both lookups are required and fail if an id is missing or has another type. unbind
 * clears both fields and the target, so calling it twice throws.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class RechargePlansFragment_ViewBinding<T extends RechargePlansFragment> implements Unbinder {
    protected T target;

    public RechargePlansFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.viewPlansList = Utils.findRequiredViewAsType(source, R.id.viewPlansList, "field 'viewPlansList'", RecyclerView.class);
        target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.planSwipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    }

    @Override public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.viewPlansList = null;
        target.swipeRefreshLayout = null;

        this.target = null;
    }
}
