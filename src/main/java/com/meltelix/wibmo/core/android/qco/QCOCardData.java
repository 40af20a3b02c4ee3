/*
 * Holds one saved payment card, built either from a JSON card object or from a backend
 * PaymentCard, for display and selection during checkout. parseList returns the cards with
 * preferred ones moved to the front. toString yields the card number that list adapters show, and
 * expiryDate joins month and year.
 */
package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.backend.pojo.PaymentCard;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QCOCardData implements Serializable {

  private static final long serialVersionUID = 1L;

  public String cardId;
  public String associationId;
  public String aliasName;
  public String cardNumber;
  public String expiryMonth;
  public String expiryYear;
  public String nameOnCard;
  public boolean preferred;
  public String cardType;
  public int onUs;
  public String bin;
  public String addressId;

  /**
   * Returns null for a null array. Each preferred card is inserted at index 0, so among several
   * preferred cards the last one read comes first: preferred A, plain C, preferred B gives [B, A,
   * C].
   */
  public static List<QCOCardData> parseList(JsonArray jArray) {

    List<QCOCardData> list = null;
    if (jArray != null) {
      list = new ArrayList<>(jArray.size());
      for (int i = 0; i < jArray.size(); i++) {
        JsonObject jObj = (JsonObject) jArray.get(i);
        QCOCardData data = QCOCardData.parse(jObj);
        if (data.preferred) {
          list.add(0, data);
        }
        else {
          list.add(data);
        }
      }
    }

    return list;
  }

  /**
   * This path fills nine fields; bin, onUs and addressId keep their defaults (null, 0, null),
   * unlike fromPaymentCard which sets them. The association key is read with the spelling
   * asscociationID.
   */
  static QCOCardData parse(JsonObject jObj) {

    if (jObj == null) {
      return null;
    }
    com.google.gson.Gson gson = ServiceApiClient.getGson();

    QCOCardData card = new QCOCardData();
    card.aliasName = gson.fromJson(jObj.get("aliasName"), String.class);
    card.associationId = gson.fromJson(jObj.get("asscociationID"), String.class);
    card.cardId = gson.fromJson(jObj.get("cardID"), String.class);
    card.expiryMonth = gson.fromJson(jObj.get("expiryMM"), String.class);
    card.nameOnCard = gson.fromJson(jObj.get("nameOnCard"), String.class);
    card.cardNumber = gson.fromJson(jObj.get("cardNumber"), String.class);
    // Only the exact string "true" marks the card preferred; a missing key gives false.
    card.preferred = "true".equals(gson.fromJson(jObj.get("preferedCard"), String.class));
    card.cardType = gson.fromJson(jObj.get("cardType"), String.class);
    card.expiryYear = gson.fromJson(jObj.get("expiryYYYY"), String.class);
    return card;
  }

  public static QCOCardData fromPaymentCard(PaymentCard p) {

    if (p == null) {
      return null;
    }

    QCOCardData card = new QCOCardData();
    card.aliasName = p.getAliasName();
    card.associationId = p.getCardAssociationId();
    card.cardId = p.getId();
    card.expiryMonth = p.getExpiryMM();
    card.nameOnCard = p.getNameOnCard();
    card.cardNumber = p.getCardnumber();
    card.bin = p.getBin();
    card.preferred = p.isPrimary();
    card.cardType = p.getCardType();
    card.expiryYear = p.getExpiryYYYY();
    card.onUs = p.getOnUs();
    card.addressId = p.getAddressId();
    return card;
  }

  @Override
  public String toString() {
    return cardNumber;
  }

  /**
   * A null part prints as the text null, so month "12" with no year gives "12/null".
   */
  public final String expiryDate() {
    return expiryMonth + "/" + expiryYear;
  }
}
