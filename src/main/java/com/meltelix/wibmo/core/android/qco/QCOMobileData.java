/*
 * Builds the serializable mobile-number entries used by the checkout screens, either from a JSON
 * array returned by the service or from an AccessStringInfoData record. fromJsonArray parses each
 * element with the private fromJson and puts primary numbers ahead of the rest. toString returns
 * the bare number, so list widgets that call it show only the digits.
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

/**
 *
 * QCOMobileData.
 *
 */
public class QCOMobileData implements Serializable {
    /** Serial version UID. **/
    private static final long serialVersionUID = 1L;

    /**
     * Mobile number.
     */
    public String mobileNumber;
    /**
     * Verified status.
     */
    public boolean verified;
    /**
     * Default program id.
     */
    public String defaultProgramId;
    /** Alias. */
    public String alias;
    /** Primary. */
    public boolean primary;

    /**
     * parse mobile list.
     * 
     * @param json
     *            the json
     * @return the list
     */
    public static List<QCOMobileData> fromJsonArray(JsonArray json) {
        if (json == null) {
            return null;
        }
        // A null array gives null, not an empty list, while an empty array gives an empty list.
        final List<QCOMobileData> mobileList = new ArrayList<QCOMobileData>(json.size());
        for (int i = 0; i < json.size(); i++) {
            final QCOMobileData mobileData = fromJson((JsonObject) json.get(i));
            if (mobileData.primary) {
                // Each primary entry is inserted at the front, so several primaries end up in
                // reverse order: [A, P1, B, P2] becomes [P2, P1, A, B].
                mobileList.add(0, mobileData);
            } else {
                mobileList.add(mobileData);
            }
        }

        return mobileList;
    }

    /**
     * Populate mobile data from json.
     *
     * @param json            the json
     * @return mobile data
     */
    private static QCOMobileData fromJson(final JsonObject json) {
        if (json == null) {
            return null;
        }
        final Gson gson = ServiceApiClient.getGson();
        final QCOMobileData data = new QCOMobileData();

        data.mobileNumber = gson.fromJson(json.get("mobileNumber"), String.class);
        // An entry is primary only when the value reads as the string "true". A missing field
        // gives null and so false.
        data.primary = "true".equals(gson.fromJson(json.get("primary"), String.class));
        // verifiedStatus must be present: Gson returns null for a missing element, and unboxing
        // that null for the == 1 test would throw. Any value other than 1 means unverified.
        data.verified = gson.fromJson(json.get("verifiedStatus"), Long.class) == 1;
        data.defaultProgramId = gson.fromJson(json.get("defaultProgramID"), String.class);

        return data;
    }

    /**
     * From access data.
     *
     * @param accessInfo       the access string info
     * @return the qcomobile data
     */
    public static QCOMobileData fromAccessData(final AccessStringInfoData accessInfo) {
        if (accessInfo == null) {
            return null;
        }

        final QCOMobileData data = new QCOMobileData();
        data.mobileNumber = accessInfo.getAccessData();
        data.primary = accessInfo.isPrimary();
        data.verified = accessInfo.getVerifiedStatus() == 1;
        data.defaultProgramId = accessInfo.getDefaultBankIdToRecieveFunds();

        return data;
    }

    @Override
    public String toString() {
        // ArrayAdapter shows each entry through toString, so spinners list the bare number.
        return mobileNumber;
    }

}
