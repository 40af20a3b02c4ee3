package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class MPosTxnReq implements Serializable {
    static final long serialVersionUID = 1L;

    private String amount;
    private String expMM;
    private String expYYYY;
    private String nameOnCard;
    private String pan;
    private String receiptTo;
    private String signData;
    private String transDesc;
    private String txnId;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getExpMM() {
        return expMM;
    }

    public void setExpMM(String expMM) {
        this.expMM = expMM;
    }

    public String getExpYYYY() {
        return expYYYY;
    }

    public void setExpYYYY(String expYYYY) {
        this.expYYYY = expYYYY;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getReceiptTo() {
        return receiptTo;
    }

    public void setReceiptTo(String receiptTo) {
        this.receiptTo = receiptTo;
    }

    public String getSignData() {
        return signData;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    public String getTransDesc() {
        return transDesc;
    }

    public void setTransDesc(String transDesc) {
        this.transDesc = transDesc;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }
}
