package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/**
 * Request for claiming a fund. The setters keep the given nested objects by reference, so later
 * changes to them show up in this request.
 */
public class ClaimFundRequest implements Serializable {

    static final long serialVersionUID = 1;
    private String transactionId;
    private String confirmCode;
    private SimAndDeviceData simAndDeviceData;
    private ClientInfo clientInfo;
    /**
     * Any of the nested objects may be left null, because nothing in this class checks them.
     */
    private GpsInfo gpsInfo;

    /**
     * @return the transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @param transactionId the transactionId to set
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * @return the confirmCode
     */
    public String getConfirmCode() {
        return confirmCode;
    }

    /**
     * @param confirmCode the confirmCode to set
     */
    public void setConfirmCode(String confirmCode) {
        this.confirmCode = confirmCode;
    }

    /**
     * @return the simAndDeviceData
     */
    public SimAndDeviceData getSimAndDeviceData() {
        return simAndDeviceData;
    }

    /**
     * @param simAndDeviceData the simAndDeviceData to set
     */
    public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
        this.simAndDeviceData = simAndDeviceData;
    }

    /**
     * @return the clientInfo
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * @param clientInfo the clientInfo to set
     */
    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * @return the gpsInfo
     */
    public GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    /**
     * @param gpsInfo the gpsInfo to set
     */
    public void setGpsInfo(GpsInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

}
