package com.meltelix.wibmo.wallet.qrcode;

import com.google.zxing.Result;

import rx.Observer;

/**
 * Receives the gallery decode result and hands it to the fragment's handleResult.
 */
final class WibmoQRScanFragment$3 implements Observer {
    final WibmoQRScanFragment fragment;

    WibmoQRScanFragment$3(WibmoQRScanFragment fragment) {
        this.fragment = fragment;
    }

    public final void onCompleted() {

    }

    public final void onError(Throwable e) {
        fragment.scanSubscription.unsubscribe();
    }

    public final void onNext(Object o) {
        Result rawResult = (Result) o;
        try {
            // Exceptions thrown from handleResult stop here and are not passed on.
            fragment.scanSubscription.unsubscribe();
            fragment.handleResult(rawResult);
            return;
        } catch (Exception e) {
            new StringBuilder().append("Error: ").append(e);
        }
    }
}
