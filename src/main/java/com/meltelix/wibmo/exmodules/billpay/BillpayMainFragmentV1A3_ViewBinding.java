/*
 * Binds the fragment's four buttons from its inflated view. The constructor writes each required
 * Button into the target's fields, and findRequiredViewAsType fails if an id is missing or has a
 * different type. unbind nulls those fields and the target, so a second call throws.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class BillpayMainFragmentV1A3_ViewBinding<T extends BillpayMainFragmentV1A3> implements Unbinder {
  protected T target;

  public BillpayMainFragmentV1A3_ViewBinding(T target, View source) {
    this.target = target;

    target.btnMobileRecharge = Utils.findRequiredViewAsType(source, R.id.button_prepaid_postpaid, "field 'btnMobileRecharge'", Button.class);
    target.btnDataCard = Utils.findRequiredViewAsType(source, R.id.button_data_card, "field 'btnDataCard'", Button.class);
    target.btnDth = Utils.findRequiredViewAsType(source, R.id.button_dth_service, "field 'btnDth'", Button.class);
    target.btnUtilityService = Utils.findRequiredViewAsType(source, R.id.button_utility_service, "field 'btnUtilityService'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A cleared target marks the bindings as already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.btnMobileRecharge = null;
    target.btnDataCard = null;
    target.btnDth = null;
    target.btnUtilityService = null;

    this.target = null;
  }
}
