/*
 * Serializable bean describing a funds transfer: the amount both as text and as a long, the
 * recipient, reference, header text, currency, description and whether the recipient is
 * registered. Every accessor is a plain get or set with no validation, so the String amount and
 * amountInLong are stored independently and nothing keeps them consistent.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class FundTransferDetails implements Serializable {
    /**
     * Kept at 1; a change breaks deserialization of previously serialized instances.
     */
    static final long serialVersionUID = 1;
    private String amount;
    /**
     * Defaults to 0 when never set, which cannot be told apart from a real zero amount.
     */
    private long amountInLong;
    private String aliasName;
    private String date;
    private String fundType;
    private String referenceNumber;
    private String headerMessage;
    private String moneySentTo;
    /**
     * Stored exactly as given; no check is made against any list of currency codes.
     */
    private String currencyCode;
    private String transactionDescription;
    /**
     * Defaults to false when never set, so an unset flag reads the same as an unregistered
     * recipient.
     */
    private boolean registeredRecipient;


    /**
     * Returns the text form only and never consults amountInLong; callers needing the number must
     * read getAmountInLong.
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

    public String getMoneySentTo() {
        return moneySentTo;
    }

    public void setMoneySentTo(String moneySentTo) {
        this.moneySentTo = moneySentTo;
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

    public String getFundType() {
        return fundType;
    }

    public void setFundType(String fundType) {
        this.fundType = fundType;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    /**
     * @return the transactionDescription
     */
    public String getTransactionDescription() {
        return transactionDescription;
    }

    /**
     * @param transactionDescription the transactionDescription to set
     */
    public void setTransactionDescription(String transactionDescription) {
        this.transactionDescription = transactionDescription;
    }

    /**
     * @return the currencyCode
     */
    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * @param currencyCode the currencyCode to set
     */
    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * @return the amountInLong
     */
    public long getAmountInLong() {
        return amountInLong;
    }

    /**
     * @param amountInLong the amountInLong to set
     */
    public void setAmountInLong(long amountInLong) {
        this.amountInLong = amountInLong;
    }

    /**
     * @return the registeredRecipient
     */
    public boolean isRegisteredRecipient() {
        return registeredRecipient;
    }

    /**
     * @param registeredRecipient the registeredRecipient to set
     */
    public void setRegisteredRecipient(boolean registeredRecipient) {
        this.registeredRecipient = registeredRecipient;
    }
}
