/*
 * Attaches the card-selection screen's pager and tab strip to fields of a
 * LoadMoneyV2SelectCardActivity and clears them again. The constructor stores the typed views
 * found by id in the source view, and unbind nulls both fields and the target.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class LoadMoneyV2SelectCardActivity_ViewBinding<T extends LoadMoneyV2SelectCardActivity> implements Unbinder {
  protected T target;

  public LoadMoneyV2SelectCardActivity_ViewBinding(T target, View source) {
    // Both lookups are required, so a layout lacking either id fails at bind time.
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager_addmoney_base, "field 'viewPager'", ViewPager.class);
    target.slidingTab = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'slidingTab'", TabLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the target was cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.slidingTab = null;

    this.target = null;
  }
}
