/*
 * Ties the activity's pull-to-refresh field to its view by id, failing at bind time if the view is
 * missing or of another type. unbind clears that field and the target, so a second unbind throws
 * IllegalStateException.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoney2AccountActivity_ViewBinding<T extends SendMoney2AccountActivity> implements Unbinder {
  protected T target;

  public SendMoney2AccountActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.balSwipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.swipeRefreshLayout = null;

    this.target = null;
  }
}
