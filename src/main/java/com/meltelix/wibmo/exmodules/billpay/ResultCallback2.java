/*
 * Single-method callback that hands one String result to onResult.
 */
package com.meltelix.wibmo.exmodules.billpay;

public interface ResultCallback2 {
    void onResult(String result);
}
