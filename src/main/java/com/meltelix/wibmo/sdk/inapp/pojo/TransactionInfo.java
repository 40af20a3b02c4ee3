package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class TransactionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String txnAmount;
    private String txnFormattedAmount;
    private String txnCurrency;
    private String merTxnId;
    private String merAppData;
    private String txnDesc;
    private String[] supportedPaymentType;
    private String[] restrictedPaymentType;
    private boolean txnAmtKnown;
    private boolean chargeLater;

    public String getTxnAmount() {
        return txnAmount;
    }

    public void setTxnAmount(String txnAmount) {
        this.txnAmount = txnAmount;
    }

    public String getTxnFormattedAmount() {
        return txnFormattedAmount;
    }

    public void setTxnFormattedAmount(String txnFormattedAmount) {
        this.txnFormattedAmount = txnFormattedAmount;
    }

    public String getTxnCurrency() {
        return txnCurrency;
    }

    public void setTxnCurrency(String txnCurrency) {
        this.txnCurrency = txnCurrency;
    }

    public String getMerTxnId() {
        return merTxnId;
    }

    public void setMerTxnId(String merTxnId) {
        this.merTxnId = merTxnId;
    }

    public String getMerAppData() {
        return merAppData;
    }

    public void setMerAppData(String merAppData) {
        this.merAppData = merAppData;
    }

    public String getTxnDesc() {
        return txnDesc;
    }

    public void setTxnDesc(String txnDesc) {
        this.txnDesc = txnDesc;
    }

    public String[] getSupportedPaymentType() {
        return supportedPaymentType;
    }

    public void setSupportedPaymentType(String[] supportedPaymentType) {
        this.supportedPaymentType = supportedPaymentType;
    }

    public String[] getRestrictedPaymentType() {
        return restrictedPaymentType;
    }

    public void setRestrictedPaymentType(String[] restrictedPaymentType) {
        this.restrictedPaymentType = restrictedPaymentType;
    }

    public boolean isTxnAmtKnown() {
        return txnAmtKnown;
    }

    public void setTxnAmtKnown(boolean txnAmtKnown) {
        this.txnAmtKnown = txnAmtKnown;
    }

    public boolean isChargeLater() {
        return chargeLater;
    }

    public void setChargeLater(boolean chargeLater) {
        this.chargeLater = chargeLater;
    }
}
