/*
 * Holds one email entry of the user, built from a JSON object or from an AccessStringInfoData.
 * parseList moves primary entries to the front, and toString gives the address that list adapters
 * show.
 */
package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.backend.pojo.AccessStringInfoData;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QCOEmailData implements Serializable {

  private static final long serialVersionUID = 1L;

  public String emailId;
  public boolean primary;
  public boolean verified;
  public String defaultProgramId;
  
  /**
   * Returns null for a null array. Each primary entry is inserted at index 0, so among several
   * primaries the last one read comes first.
   */
  public static List<QCOEmailData> parseList(JsonArray jArray) {

    List<QCOEmailData> list = null;
    if (jArray != null) {
      list = new ArrayList<>(jArray.size());
      for (int i = 0; i < jArray.size(); i++) {
        JsonObject jObj = (JsonObject) jArray.get(i);
        QCOEmailData data = QCOEmailData.parse(jObj);
        if (data.primary) {
          list.add(0, data);
        }
        else {
          list.add(data);
        }
      }
    }

    return list;
  }

  static QCOEmailData parse(JsonObject jObj) {

    if (jObj == null) {
      return null;
    }
    com.google.gson.Gson gson = ServiceApiClient.getGson();

    QCOEmailData data = new QCOEmailData();
    data.emailId = gson.fromJson(jObj.get("emailID"), String.class);
    data.primary = "true".equals(gson.fromJson(jObj.get("primary"), String.class));
    // verifiedStatus is unboxed from a Long for the comparison with 1, so the key must be present.
    // primary is true only for the string "true".
    data.verified = gson.fromJson(jObj.get("verifiedStatus"), Long.class) == 1L;
    data.defaultProgramId = gson.fromJson(jObj.get("defaultProgramID"), String.class);
    return data;
  }

  /**
   * Unlike parse, there is no null check, so access must be non-null.
   */
  public static QCOEmailData fromAccessStringInfo(AccessStringInfoData access) {
    QCOEmailData data = new QCOEmailData();
    data.emailId = access.getAccessData();
    data.primary = access.isPrimary();
    data.verified = access.getVerifiedStatus()==1;
    data.defaultProgramId = access.getDefaultBankIdToRecieveFunds();;
    return data;
  }


  @Override
  public String toString() {
    return emailId;
  }

}
