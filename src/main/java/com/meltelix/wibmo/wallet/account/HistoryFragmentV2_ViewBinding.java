/*
 * Looks up the fragment's four filter-bar views in the inflated source view, assigns them to its
 * fields, and wires the close-filters view to call resetTxnFilters(). unbind() clears the same
 * fields and the listener, so the constructor must run once per inflated view before any filter
 * code touches those fields.
 */
package com.meltelix.wibmo.wallet.account;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class HistoryFragmentV2_ViewBinding<T extends HistoryFragmentV2> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind() can detach the listener from the same view it was set on.
   */
  private View closeFiltersView;

  public HistoryFragmentV2_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.fundFlowText = Utils.findRequiredViewAsType(source, R.id.fFlow, "field 'fundFlowText'", TextView.class);
    target.txnFilterLayout = Utils.findRequiredViewAsType(source, R.id.filterDataLayout, "field 'txnFilterLayout'", LinearLayout.class);
    target.txnTypeLayout = Utils.findRequiredViewAsType(source, R.id.txnTypeDataLayout, "field 'txnTypeLayout'", LinearLayout.class);
    target.fundFlowLayout = Utils.findRequiredViewAsType(source, R.id.fundFlowLayout, "field 'fundFlowLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.closeFFlowFilters, "method 'resetTxnFilters'");
    closeFiltersView = view;
    // Butter Knife's debouncing listener drops a click that arrives right after another, so a
    // rapid double tap resets the filters only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.resetTxnFilters();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind() call throws, because the first one ends by nulling target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.fundFlowText = null;
    target.txnFilterLayout = null;
    target.txnTypeLayout = null;
    target.fundFlowLayout = null;

    closeFiltersView.setOnClickListener(null);
    closeFiltersView = null;

    this.target = null;
  }
}
