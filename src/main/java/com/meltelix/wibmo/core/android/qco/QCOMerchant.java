package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

/** Merchant. */
public class QCOMerchant implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Name. */
    String name;
    /** Logo Url. */
    private String logoUrl;
    /** Url. */
    private String url;

    /**
     * Parses a json and gets the QCOMerchant
     * @param json the json
     * @return the merchant, or null if json is null
     */
    public static QCOMerchant fromJson(JsonObject json) {
        // A null input gives null.
        if (json == null) {
            return null;
        }
        final Gson gson = ServiceApiClient.getGson();
        final QCOMerchant merchant = new QCOMerchant();

        // A missing key gives a null element, which Gson turns into null, so absent fields stay
        // null.
        merchant.name = gson.fromJson(json.get("name"), String.class);
        merchant.logoUrl = gson.fromJson(json.get("logoUrl"), String.class);
        merchant.url = gson.fromJson(json.get("url"), String.class);

        return merchant;
    }
}
