package com.meltelix.wibmo.sdk.qco.pojo;

import java.io.Serializable;

/** A merchant's quick-checkout data request: the link shown as a QR code, the links to register the event and poll its status, and the status fields the poll fills in. */
public class QcoMerchantReq implements Serializable {
    private static final long serialVersionUID = 1L;
    private String transactionLink;
    private String registerEventLink;
    private String eventStatusPollingLink;
    private String dataReqStatus;
    private String dataReqStatusDesc;
    private String dataShareTxnID;
    private String dataUserStatusCode;
    private String dataPickUpCode;

    public String getTransactionLink() {
        return transactionLink;
    }

    public void setTransactionLink(String transactionLink) {
        this.transactionLink = transactionLink;
    }

    public String getRegisterEventLink() {
        return registerEventLink;
    }

    public void setRegisterEventLink(String registerEventLink) {
        this.registerEventLink = registerEventLink;
    }

    public String getEventStatusPollingLink() {
        return eventStatusPollingLink;
    }

    public void setEventStatusPollingLink(String eventStatusPollingLink) {
        this.eventStatusPollingLink = eventStatusPollingLink;
    }

    public String getDataReqStatus() {
        return dataReqStatus;
    }

    public void setDataReqStatus(String dataReqStatus) {
        this.dataReqStatus = dataReqStatus;
    }

    public String getDataReqStatusDesc() {
        return dataReqStatusDesc;
    }

    public void setDataReqStatusDesc(String dataReqStatusDesc) {
        this.dataReqStatusDesc = dataReqStatusDesc;
    }

    public String getDataShareTxnID() {
        return dataShareTxnID;
    }

    public void setDataShareTxnID(String dataShareTxnID) {
        this.dataShareTxnID = dataShareTxnID;
    }

    public String getDataUserStatusCode() {
        return dataUserStatusCode;
    }

    public void setDataUserStatusCode(String dataUserStatusCode) {
        this.dataUserStatusCode = dataUserStatusCode;
    }

    public String getDataPickUpCode() {
        return dataPickUpCode;
    }

    public void setDataPickUpCode(String dataPickUpCode) {
        this.dataPickUpCode = dataPickUpCode;
    }
}
