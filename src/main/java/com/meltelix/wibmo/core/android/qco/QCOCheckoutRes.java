/*
 * Collects the checkout answers that the final screen submits. Every flag starts as "0", and step
 * fragments switch theirs to "1" when ticked.
 */
package com.meltelix.wibmo.core.android.qco;

import java.io.Serializable;

public class QCOCheckoutRes implements Serializable
{
  private static final long serialVersionUID = 1L;

  String merchantId;
  String transactionId;
  String amount;
  String shippingFlag = "0";
  String dobFlag = "0";
  String billingFlag = "0";
  String emailFlag = "0";
  String phoneFlag = "0";
  String cardFlag = "0";
  String paymentType;
  String billingAddressId;
  String cardId;
  String status;
  String message;
}
