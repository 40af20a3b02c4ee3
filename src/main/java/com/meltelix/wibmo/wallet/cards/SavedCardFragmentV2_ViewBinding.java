/*
 * Binds SavedCardFragmentV2's pager, no-card text, indicator and indicator layout by id in the
 * constructor, and sets all four to null in unbind, so the fragment holds no views afterwards.
 */
package com.meltelix.wibmo.wallet.cards;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.CirclePageIndicator;

public class SavedCardFragmentV2_ViewBinding<T extends SavedCardFragmentV2> implements Unbinder {
  protected T target;

  public SavedCardFragmentV2_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails if the id is absent from source or its view has another type, so the
    // layout must contain all four views.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.noCardText = Utils.findRequiredViewAsType(source, R.id.nocard_textview, "field 'noCardText'", TextView.class);
    target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.indicator_circle, "field 'pageIndicator'", CirclePageIndicator.class);
    target.pageIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.pager_indicator_layout, "field 'pageIndicatorLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, since the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.noCardText = null;
    target.pageIndicator = null;
    target.pageIndicatorLayout = null;

    this.target = null;
  }
}
