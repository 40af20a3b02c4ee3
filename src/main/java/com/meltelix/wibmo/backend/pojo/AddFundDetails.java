/*
 * Serializable bean of seven String fields describing a funds addition (amount, date, source,
 * reference and header text), each read and written through a plain getter and setter with no
 * validation or formatting.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class AddFundDetails implements Serializable {
    /**
     * Kept at 1; changing it makes instances serialized with the old value fail to deserialize
     * with InvalidClassException.
     */
    static final long serialVersionUID = 1;
    private String amount;
    private String aliasName;
    private String date;
    private String fundType;
    private String loadedFrom;
    private String referenceNumber;
    private String headerMessage;

    /**
     * The amount is a String, so any formatting or currency symbol is whatever the setter was
     * given; nothing here parses it.
     */
    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getLoadedFrom() {
        return loadedFrom;
    }

    public void setLoadedFrom(String loadedFrom) {
        this.loadedFrom = loadedFrom;
    }

    public String getReferenceNumber() {
        return referenceNumber;
    }

    public void setReferenceNumber(String referenceNumber) {
        this.referenceNumber = referenceNumber;
    }

    public String getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(String headerMessage) {
        this.headerMessage = headerMessage;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getFundType() {
        return fundType;
    }

    public void setFundType(String fundType) {
        this.fundType = fundType;
    }
}
