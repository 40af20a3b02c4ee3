package com.meltelix.wibmo.core.android.qco;

import com.meltelix.wibmo.core.ServiceApiClient;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

/** Transaction. */
public class QCOTransaction implements Serializable {
    private static final long serialVersionUID = 1L;
    /** Amount. */
    private long amount;
    /** Currency. */
    private String currency;
    /** Description. */
    String description;
    /** Formatted amount. */
    String formattedAmount;

    /**
     * Parses a json and gets the QCOTransaction
     * @param json the json
     * @return the transaction, or null if json is null
     */
    public static QCOTransaction fromJson(JsonObject json) {
        // A null input gives null.
        if (json == null) {
            return null;
        }
        final QCOTransaction qcoTrans = new QCOTransaction();
        final Gson gson = ServiceApiClient.getGson();
        // The value is unboxed into a primitive long, so "amount" must be present.
        qcoTrans.amount = gson.fromJson(json.get("amount"), Long.class);
        qcoTrans.currency = gson.fromJson(json.get("currency"), String.class);
        // The keys "desc" and "formatedAmount" are read exactly as spelled. Any other key in the
        // payload leaves the field null.
        qcoTrans.description = gson.fromJson(json.get("desc"), String.class);
        qcoTrans.formattedAmount = gson.fromJson(json.get("formatedAmount"), String.class);
        return qcoTrans;
    }
}
