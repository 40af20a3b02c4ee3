/*
 * Empty common supertype of the three QR parser classes; it declares no members.
 */
package com.meltelix.wibmo.wallet.mvisa;

public class MVisaQRBase {
}
