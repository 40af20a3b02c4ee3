package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class W2faAuthResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private String resCode;
    private String resDesc;
    private int actionCode;
    private String dataPickUpCode;
    private String msgHash;
    private String wibmoTxnId;
    private String promoTransactionId;
    private boolean updateOnCardChange;
    private AdditionalUserInputData additionalUserInputData;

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

    public int getActionCode() {
        return actionCode;
    }

    public void setActionCode(int actionCode) {
        this.actionCode = actionCode;
    }

    public String getDataPickUpCode() {
        return dataPickUpCode;
    }

    public void setDataPickUpCode(String dataPickUpCode) {
        this.dataPickUpCode = dataPickUpCode;
    }

    public String getMsgHash() {
        return msgHash;
    }

    public void setMsgHash(String msgHash) {
        this.msgHash = msgHash;
    }

    public String getWibmoTxnId() {
        return wibmoTxnId;
    }

    public void setWibmoTxnId(String wibmoTxnId) {
        this.wibmoTxnId = wibmoTxnId;
    }

    public String getPromoTransactionId() {
        return promoTransactionId;
    }

    public void setPromoTransactionId(String promoTransactionId) {
        this.promoTransactionId = promoTransactionId;
    }

    public boolean isUpdateOnCardChange() {
        return updateOnCardChange;
    }

    public void setUpdateOnCardChange(boolean updateOnCardChange) {
        this.updateOnCardChange = updateOnCardChange;
    }

    public AdditionalUserInputData getAdditionalUserInputData() {
        return additionalUserInputData;
    }

    public void setAdditionalUserInputData(AdditionalUserInputData additionalUserInputData) {
        this.additionalUserInputData = additionalUserInputData;
    }
}
