package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class RechargeResponse implements Serializable {
    static final long serialVersionUID = 1L;

    private String operatorName;
    private String rechargeAmount;
    private String responseCode;
    private String responseMessage;
    private String subscriberId;
    private String timeToPollRechargeStatusAPIInSeconds;
    private String transactionReferenceNumber;

    public String getOperatorName() {
        return operatorName;
    }

    public String getRechargeAmount() {
        return rechargeAmount;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public String getTimeToPollRechargeStatusAPIInSeconds() {
        return timeToPollRechargeStatusAPIInSeconds;
    }

    public String getTransactionReferenceNumber() {
        return transactionReferenceNumber;
    }
}
