package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** The result handed back to the app that started a pay transaction, read from its result extras. */
public class WPayResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private String resCode;
    private String resDesc;
    private String wibmoTxnId;
    private String merTxnId;
    private String merAppData;
    private String dataPickUpCode;
    private String msgHash;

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
}
