package com.meltelix.wibmo.wallet.qrcode;

import android.content.Context;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;

/**
 * Shows the gallery decode error. It is posted to the UI thread because decoding runs in the
 * background.
 */
final class WibmoQRScanFragment$2$1 implements Runnable {
  final WibmoQRScanFragment$2 owner;
  
  WibmoQRScanFragment$2$1(WibmoQRScanFragment$2 outer)
  {
    this.owner = outer;
  }
  
  public final void run()
  {
    UiUtils.showErrorToast((Context) this.owner.fragment.getActivity(), this.owner.fragment.getResources().getString(R.string.error_qrcode_gallery));
  }
}
