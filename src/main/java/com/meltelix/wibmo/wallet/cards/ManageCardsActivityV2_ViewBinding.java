/*
 * Binds ManageCardsActivityV2's pager and tab views by id in the constructor and sets them to null
 * in unbind, after which the binding cannot be used again.
 */
package com.meltelix.wibmo.wallet.cards;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ManageCardsActivityV2_ViewBinding<T extends ManageCardsActivityV2> implements Unbinder {
  protected T target;

  public ManageCardsActivityV2_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent from source or its view has another type.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.pager_addmoney_base, "field 'viewPager'", ViewPager.class);
    target.slidingTab = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'slidingTab'", TabLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.slidingTab = null;

    this.target = null;
  }
}
