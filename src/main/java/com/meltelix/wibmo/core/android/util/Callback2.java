/*
 * Declares one callback method, onComplete, that takes no arguments and returns nothing.
 */
package com.meltelix.wibmo.core.android.util;

public interface Callback2 {

    void onComplete();

}
