package com.telrovan.models;

/**
 * The transaction part of a business's payment request (TransactionPaymentDetail.jsonBody).
 */
public class TransactionInfo {
    private boolean txnAmtKnown;
    private String txnAmount;
    private String txnCurrency;
    private String supportedPaymentType;
    private boolean chargeLater;
    private String txnDesc;
    private String merAppData;
    private String merTxnId;

    public boolean isTxnAmtKnown() {
        return txnAmtKnown;
    }

    public String getTxnAmount() {
        return txnAmount;
    }

    public String getTxnCurrency() {
        return txnCurrency;
    }

    public String getSupportedPaymentType() {
        return supportedPaymentType;
    }

    public boolean isChargeLater() {
        return chargeLater;
    }

    public String getTxnDesc() {
        return txnDesc;
    }

    public String getMerAppData() {
        return merAppData;
    }

    public String getMerTxnId() {
        return merTxnId;
    }

    @Override
    public String toString() {
        return "TransactionInfo{txnAmount='" + txnAmount + "', txnCurrency='" + txnCurrency + "', txnDesc='" + txnDesc
                + "', merTxnId='" + merTxnId + "'}";
    }
}
