/*
 * Binds the send-money tab screen to its layout by finding the ViewPager and TabLayout by id in
 * the given view and storing them in the activity, and it fails if either is missing. unbind()
 * clears them and drops the target, so only the first call succeeds and later calls throw
 * IllegalStateException.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoneyV2TabActivity_ViewBinding<T extends SendMoneyV2TabActivity> implements Unbinder {
  protected T target;

  public SendMoneyV2TabActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pagerSendMoney, "field 'viewPager'", ViewPager.class);
    target.slidingTab = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'slidingTab'", TabLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.slidingTab = null;

    this.target = null;
  }
}
