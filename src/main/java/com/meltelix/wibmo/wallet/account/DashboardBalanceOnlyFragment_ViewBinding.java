/*
 * Binds DashboardBalanceOnlyFragment's three annotated views by id and clears them again on
 * unbind. ButterKnife creates it when the fragment calls ButterKnife.bind.
 */
package com.meltelix.wibmo.wallet.account;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class DashboardBalanceOnlyFragment_ViewBinding<T extends DashboardBalanceOnlyFragment>
        implements Unbinder {
  protected T target;

  public DashboardBalanceOnlyFragment_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view with this id is missing or has another type; the
    // quoted field name appears in that error.
    target.balanceViewLayout = Utils.findRequiredViewAsType(source, R.id.balance_ll,
            "field 'balanceViewLayout'", LinearLayout.class);
    target.balanceValue = Utils.findRequiredViewAsType(source, R.id.balance_value,
            "field 'balanceValue'", TextView.class);
    target.balanceLabel = Utils.findRequiredViewAsType(source, R.id.balance_label,
            "field 'balanceLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is cleared at the end, so a second unbind throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.balanceViewLayout = null;
    target.balanceValue = null;
    target.balanceLabel = null;

    this.target = null;
  }
}
