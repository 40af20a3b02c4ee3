/*
 * Parses the checkout request JSON into merchant, user, transaction, required-data and
 * payment-type parts, handing nested objects to their own fromJson methods. The step fragments
 * read the requiredData levels and userData from it. Being Serializable, it can travel in a Bundle
 * between screens.
 */
package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QCOCheckoutReq implements Serializable
{
  private static final long serialVersionUID = 1L;
  private boolean cvvRequired;
  private boolean locationConstraint;
  
  String shortCode;
  Map<String, String> requiredData;
  QCOMerchant merchant;
  QCOUserData userData;
  QCOTransaction transaction;
  List<String> paymentTypes;
  List<String> paymentTypeLabels;

  /**
   * Any exception while parsing is caught and null returned, so callers get null both for a null
   * input and for JSON that fails to parse.
   */
  public static QCOCheckoutReq parse(JsonObject jobj) {
    if (jobj == null) {
      return null;
    }

    com.google.gson.Gson gson = ServiceApiClient.getGson();
    try
    {
     
      QCOCheckoutReq data = new QCOCheckoutReq();
      data.cvvRequired = "true".equals(gson.fromJson(jobj.get("isCvvRequired"), String.class));
      data.locationConstraint = "true".equals(gson.fromJson(jobj.get("locationConstraint"), String.class));

      data.merchant = QCOMerchant.fromJson((JsonObject) jobj.get("merchant"));

      // If the list is null or empty, paymentTypes keeps that value and paymentTypeLabels stays
      // null.
      List<String> paymentTypes  = gson.fromJson(jobj.get("paymentType"), List.class);
      data.paymentTypes = paymentTypes;
      // With ["w.ds.pt.cod", "w.ds.pt.card_visa"] the result is types ["w.ds.pt.card_visa"] and
      // labels ["Cards"]. A list holding none of the three known types ends up as two empty lists.
      if (paymentTypes != null && !paymentTypes.isEmpty()) {
          List<String> types = new ArrayList<String>();
          List<String> typeLables = new ArrayList<String>();
          
          // Only the first supported type, in this order of preference, is kept.
          if (paymentTypes.contains("w.ds.pt.card_visa")) {
              typeLables.add("Cards");
              types.add("w.ds.pt.card_visa");
          } else if (paymentTypes.contains("w.ds.pt.cod")) {
              typeLables.add("COD");
              types.add("w.ds.pt.cod");
          } else if (paymentTypes.contains("w.ds.pt.wibmo_ecard")) {
              typeLables.add("Northpay Card");
              types.add("w.ds.pt.wibmo_ecard");
          }
          data.paymentTypeLabels = typeLables;
          data.paymentTypes = types;
      } 

      // The step fragments compare the values at keys such as w.ds.add_billing and w.ds.dob with
      // "M" to lock their checkboxes.
      data.requiredData = gson.fromJson(jobj.get("requiredData"), Map.class);
      data.shortCode = gson.fromJson(jobj.get("shortCode"), String.class);
      data.transaction = QCOTransaction.fromJson((JsonObject) jobj.get("transaction"));
      data.userData = QCOUserData.fromJson((JsonObject) jobj.get("userData"));
      return data;
    }
    catch (Exception e) {
    }
    return null;


  }

}
