/*
 * Serializable value holder for one bill-payment or recharge transaction: operator id and name,
 * subscriber, amount, recharge type and service code. Every field is a plain String with a getter
 * and setter, no checks and a null default.
 */
package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;

public class TransactionDetails implements Serializable
{
    /**
     * Fixed serialization version: changing it makes instances serialized under the old value fail
     * to deserialize.
     */
    static final long serialVersionUID = 1L;
    private String operatorId;
    private String subscriberId;
    /**
     * The amount is held as text, so any numeric parsing, rounding or format check is left to the
     * code that reads it.
     */
    private String transactionAmount;
    private String rechargeType;
    private String serviceCode;

    private String operatorName;

    public String getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(String operatorId) {
        this.operatorId = operatorId;
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    public String getTransactionAmount() {
        return transactionAmount;
    }

    public void setTransactionAmount(String transactionAmount) {
        this.transactionAmount = transactionAmount;
    }

    public String getRechargeType() {
        return rechargeType;
    }

    public void setRechargeType(String rechargeType) {
        this.rechargeType = rechargeType;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
