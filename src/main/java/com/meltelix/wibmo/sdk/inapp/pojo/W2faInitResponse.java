package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class W2faInitResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private String resCode;
    private String resDesc;
    private String wibmoTxnId;
    private String wibmoTxnToken;
    private TransactionInfo transactionInfo;
    private MerchantInfo merchantInfo;
    private boolean onusCardRequired;

    public String getResCode() {
        return resCode;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public String getResDesc() {
        return resDesc;
    }

    public void setResDesc(String resDesc) {
        this.resDesc = resDesc;
    }

    public String getWibmoTxnId() {
        return wibmoTxnId;
    }

    public void setWibmoTxnId(String wibmoTxnId) {
        this.wibmoTxnId = wibmoTxnId;
    }

    public String getWibmoTxnToken() {
        return wibmoTxnToken;
    }

    public void setWibmoTxnToken(String wibmoTxnToken) {
        this.wibmoTxnToken = wibmoTxnToken;
    }

    public TransactionInfo getTransactionInfo() {
        return transactionInfo;
    }

    public void setTransactionInfo(TransactionInfo transactionInfo) {
        this.transactionInfo = transactionInfo;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    public void setMerchantInfo(MerchantInfo merchantInfo) {
        this.merchantInfo = merchantInfo;
    }

    public boolean isOnusCardRequired() {
        return onusCardRequired;
    }

    public void setOnusCardRequired(boolean onusCardRequired) {
        this.onusCardRequired = onusCardRequired;
    }
}
