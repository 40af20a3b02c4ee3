/*
 * Wires the views of the fragment's layout into its fields and clears them again. The constructor
 * looks up each id in the given root view and stores it on the target. unbind nulls the same
 * fields and drops the target, so a second unbind throws.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.CirclePageIndicator;

public class LoadMoneyRecentCardFragmentV2_ViewBinding<T extends LoadMoneyRecentCardFragmentV2> implements Unbinder {
  protected T target;

  /**
   * Each lookup is required: a missing id, or a view of another type, fails here with the quoted
   * field name, so the layout and the fields must change together.
   */
  public LoadMoneyRecentCardFragmentV2_ViewBinding(T target, View source) {
    this.target = target;

    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.noCardText = Utils.findRequiredViewAsType(source, R.id.nocard_textview, "field 'noCardText'", TextView.class);
    target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.indicator_circle, "field 'pageIndicator'", CirclePageIndicator.class);
    target.pageIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.pager_indicator_layout, "field 'pageIndicatorLayout'", LinearLayout.class);
    target.btnContinue = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field 'btnContinue'", Button.class);
    target.onlyDCCardTxt = Utils.findRequiredViewAsType(source, R.id.only_dc_card_textview, "field 'onlyDCCardTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.noCardText = null;
    target.pageIndicator = null;
    target.pageIndicatorLayout = null;
    target.btnContinue = null;
    target.onlyDCCardTxt = null;

    // The target is cleared last, which is what makes a repeated call fail the check above.
    this.target = null;
  }
}
