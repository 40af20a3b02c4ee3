package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class MerchantInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String merId;
    private String merName;
    private String merCountryCode;
    private String merAppId;

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getMerName() {
        return merName;
    }

    public void setMerName(String merName) {
        this.merName = merName;
    }

    public String getMerCountryCode() {
        return merCountryCode;
    }

    public void setMerCountryCode(String merCountryCode) {
        this.merCountryCode = merCountryCode;
    }

    public String getMerAppId() {
        return merAppId;
    }

    public void setMerAppId(String merAppId) {
        this.merAppId = merAppId;
    }
}
