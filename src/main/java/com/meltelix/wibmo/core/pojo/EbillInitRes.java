/*
 * A Serializable response that adds a transaction id, a transaction URL and a nested
 * WPayInitRequest to GenericResponse, with plain accessors only.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.sdk.inapp.pojo.GenericResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;

import java.io.Serializable;

public class EbillInitRes extends GenericResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private String ebillTransactionID;

    private String ebillTransactionUrl;

    /**
     * Serializing this response also serializes this field, so a non-null value whose type is not
     * Serializable throws NotSerializableException.
     */
    private WPayInitRequest iapRequest;

    public String getEbillTransactionID() {
        return ebillTransactionID;
    }

    public void setEbillTransactionID(String ebillTransactionID) {
        this.ebillTransactionID = ebillTransactionID;
    }

    public String getEbillTransactionUrl() {
        return ebillTransactionUrl;
    }

    public void setEbillTransactionUrl(String ebillTransactionUrl) {
        this.ebillTransactionUrl = ebillTransactionUrl;
    }

    public WPayInitRequest getIapRequest() {
        return iapRequest;
    }

    public void setIapRequest(WPayInitRequest iapRequest) {
        this.iapRequest = iapRequest;
    }
}
