/*
 * Connects LoadMoneyRecentCardFragmentV2A2's ten annotated view fields to views found by id under
 * a root view, and clears them again on unbind. The constructor performs all lookups at once, so
 * each id must exist in the layout with the matching type.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;
import com.viewpagerindicator.PageIndicator;

public class LoadMoneyRecentCardFragmentV2A2_ViewBinding<T extends LoadMoneyRecentCardFragmentV2A2> implements Unbinder {
  /**
   * Fragment whose fields are set; unbind nulls it so a second call is detected.
   */
  protected T target;

  public LoadMoneyRecentCardFragmentV2A2_ViewBinding(T target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, with the
    // quoted field name in the message.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewPager, "field 'viewPager'", ViewPager.class);
    target.noCardText = Utils.findRequiredViewAsType(source, R.id.nocard_textview, "field 'noCardText'", TextView.class);
    target.pageIndicator = Utils.findRequiredViewAsType(source, R.id.indicator_circle, "field 'pageIndicator'", PageIndicator.class);
    target.pageIndicatorLayout = Utils.findRequiredViewAsType(source, R.id.pager_indicator_layout, "field 'pageIndicatorLayout'", LinearLayout.class);
    target.btnContinue = Utils.findRequiredViewAsType(source, R.id.continue_btn, "field 'btnContinue'", Button.class);
    target.inputAmount = Utils.findRequiredViewAsType(source, R.id.loadmoney_amount, "field 'inputAmount'", EditText.class);
    target.TxtInputAmountLayout = Utils.findRequiredViewAsType(source, R.id.titleAmountLayout, "field 'TxtInputAmountLayout'", LinearLayout.class);
    target.linearLayoutAddCard = Utils.findRequiredViewAsType(source, R.id.add_card_layout, "field 'linearLayoutAddCard'", LinearLayout.class);
    target.btnAddCard = Utils.findRequiredViewAsType(source, R.id.btn_add_card, "field 'btnAddCard'", Button.class);
    target.onlyDCCardTxt = Utils.findRequiredViewAsType(source, R.id.only_dc_card_textview, "field 'onlyDCCardTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind may run only once; a second call throws here because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.noCardText = null;
    target.pageIndicator = null;
    target.pageIndicatorLayout = null;
    target.btnContinue = null;
    target.inputAmount = null;
    target.TxtInputAmountLayout = null;
    target.linearLayoutAddCard = null;
    target.btnAddCard = null;
    target.onlyDCCardTxt = null;

    // Clearing target marks this binding as released.
    this.target = null;
  }
}
