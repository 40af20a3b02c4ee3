/*
 * Shared base for the checkout step fragments, carrying the checkout request and the response
 * being built. It saves both into the instance-state bundle, and subclasses call restoreState at
 * the start of onCreateView.
 */
package com.meltelix.wibmo.core.android.qco;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class QCOBaseFragment extends Fragment {
  QCOCheckoutReq checkoutReq;
  QCOCheckoutRes checkoutRes;

  public void refresh() {

  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("QCOCheckoutReq", checkoutReq);
    outState.putSerializable("QCOCheckoutRes", checkoutRes);
  }

  /**
   * A null bundle leaves both fields as they were, so a freshly created fragment keeps whatever
   * was assigned to it directly.
   */
  public final void restoreState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      this.checkoutReq = (QCOCheckoutReq) savedInstanceState.getSerializable("QCOCheckoutReq");
      this.checkoutRes = (QCOCheckoutRes) savedInstanceState.getSerializable("QCOCheckoutRes");
    }
  }
}
