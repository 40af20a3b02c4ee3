/*
 * Signals that an asynchronous card check has finished, carrying no result.
 */
package com.meltelix.wibmo.wallet.cards;

public interface ResultCallback {
    public void onComplete();
}
