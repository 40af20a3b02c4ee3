package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;
import java.util.List;

/** Recent recharges of every service, flattened to their transaction details. Mapped by Gson. */
public class RechargeHistoryGenericResponse implements Serializable {
    static final long serialVersionUID = 1L;

    private String responseCode;
    private String responseMessage;
    private List<TransactionDetails> recentTransaction;

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public List<TransactionDetails> getRecentTransaction() {
        return recentTransaction;
    }

    public void setRecentTransaction(List<TransactionDetails> recentTransaction) {
        this.recentTransaction = recentTransaction;
    }
}
