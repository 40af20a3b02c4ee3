/*
 * Holds one postal address read from JSON and turns it into a multi-line display string. parseList
 * walks a JSON array and hands each element to parse, which reads every field through the shared
 * Gson from ServiceApiClient. formatAddress then joins the parts that are set with comma and CRLF
 * separators. toString supplies the alias shown when the object sits in a list adapter.
 */
package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QCOAddrData implements Serializable {
  private static final long serialVersionUID = 1L;

  String id;

  String type;

  private double latitude;

  private double longitude;

  private double gpsAccuracy;

  private String aliasName;

  private String line1;

  private String line2;

  private String streetInfo;

  private String city;

  private String landmark;

  private String zipCode;

  private String district;

  private String state;

  private String countryCode;

  private boolean preferredShipping;
  boolean preferredBilling;

  /**
   * line1, line2, city and zipCode are appended whenever non-null, even if empty, while streetInfo
   * and landmark must also be non-empty. The state, aliasName and coordinates never appear. The
   * separator after the city/zip line is always added, so an address holding only countryCode "IN"
   * gives ",\r\nIN".
   */
  public final String formatAddress() {
    StringBuilder builder = new StringBuilder();
    if (line1 != null) {
      builder.append(line1).append(",\r\n");
    }
    if (line2 != null) {
      builder.append(line2).append(",\r\n");
    }
    if (streetInfo != null && streetInfo.length() != 0) {
      builder.append(streetInfo).append(",\r\n");
    }
    if (landmark != null && landmark.length() != 0) {
      builder.append(landmark).append(",\r\n");
    }
    if (city != null) {
      builder.append(city).append(" ");
    }
    if (zipCode != null) {
      builder.append(zipCode);
    }
    builder.append(",\r\n");
    if (district != null) {
      builder.append(district).append(" District").append(",\r\n");
    }
    if (countryCode != null) {
      builder.append(countryCode);
    }

    return builder.toString();
  }

  /**
   * Returns null rather than an empty list for a null array. Each element is cast to JsonObject,
   * so an element that is not an object throws ClassCastException.
   */
  public static List<QCOAddrData> parseList(JsonArray jArray) {

    List<QCOAddrData> list = null;
    if (jArray != null) {
      list = new ArrayList<>(jArray.size());
      for (int i = 0; i < jArray.size(); i++) {
        JsonObject jObj = (JsonObject) jArray.get(i);
        list.add(QCOAddrData.parse(jObj));
      }
    }
    return list;
  }

  static QCOAddrData parse(JsonObject jObj) {

    if (jObj == null) {
      return null;
    }
    QCOAddrData data = new QCOAddrData();
    com.google.gson.Gson gson = ServiceApiClient.getGson();
    data.id = gson.fromJson(jObj.get("id"), String.class);
    data.type = gson.fromJson(jObj.get("type"), String.class);
    // lat, lon and gpsAccuracy are unboxed into primitive doubles, so these keys must be present,
    // because a missing key gives a null Double.
    data.latitude = gson.fromJson(jObj.get("lat"), Double.class);
    data.longitude = gson.fromJson(jObj.get("lon"), Double.class);
    data.gpsAccuracy = gson.fromJson(jObj.get("gpsAccuracy"), Double.class);
    data.aliasName = gson.fromJson(jObj.get("aliasName"), String.class);
    data.line1 = gson.fromJson(jObj.get("line1"), String.class);
    data.line2 = gson.fromJson(jObj.get("line2"), String.class);
    data.streetInfo = gson.fromJson(jObj.get("streetInfo"), String.class);
    data.city = gson.fromJson(jObj.get("city"), String.class);
    data.landmark = gson.fromJson(jObj.get("landmark"), String.class);
    data.zipCode = gson.fromJson(jObj.get("zipCode"), String.class);
    data.district = gson.fromJson(jObj.get("district"), String.class);
    data.state = gson.fromJson(jObj.get("state"), String.class);
    data.countryCode = gson.fromJson(jObj.get("countryCode"), String.class);
    // Each flag is true only when the value reads as the string "true", and a missing key gives
    // false. The keys are read with the spelling preferedShipping and preferedBilling.
    data.preferredShipping = "true".equals(gson.fromJson(jObj.get("preferedShipping"), String.class));
    data.preferredBilling = "true".equals(gson.fromJson(jObj.get("preferedBilling"), String.class));
    return data;
  }

  /**
   * ArrayAdapter displays items through toString, so the alias name is what the billing spinner
   * lists.
   */
  @Override
  public String toString() {
    return aliasName;
  }
}
