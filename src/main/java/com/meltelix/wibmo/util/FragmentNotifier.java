package com.meltelix.wibmo.util;

/**
 * Told when a dialog fragment (e.g. the date picker) has its answer.
 */
public interface FragmentNotifier {
    void iamdone();
}
