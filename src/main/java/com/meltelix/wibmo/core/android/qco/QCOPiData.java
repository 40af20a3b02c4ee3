package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.List;

/** The Class QCOPiData. */
public class QCOPiData implements Serializable {
    /** Serial version UID. **/
    private static final long serialVersionUID = 1L;

    /** The First name. */
    String firstName;
    /** The Last name. */
    String lastName;
    /** The Middle name. */
    String middleName;
    /** The Gender. */
    String gender;
    /** The Email list. */
    List<QCOEmailData> emails;

    /**
     * Parses the PI data json.
     * @param objectJson the object json
     * @return piData
     */
    public static QCOPiData fromJson(final JsonObject objectJson) {
        // A null input gives null.
        if (objectJson == null) {
            return null;
        }
        final Gson gson = ServiceApiClient.getGson();
        final QCOPiData piData = new QCOPiData();
        // "emailList" must be a JSON array or absent. Any other JSON type fails the cast.
        piData.emails = QCOEmailData.parseList((JsonArray) objectJson.get("emailList"));
        // A missing key gives null. The personal-info page skips null name parts when it joins the
        // name.
        piData.firstName = gson.fromJson(objectJson.get("firstName"), String.class);
        piData.gender = gson.fromJson(objectJson.get("gender"), String.class);
        piData.lastName = gson.fromJson(objectJson.get("lastName"), String.class);
        piData.middleName = gson.fromJson(objectJson.get("middleName"), String.class);
        return piData;
    }
}
