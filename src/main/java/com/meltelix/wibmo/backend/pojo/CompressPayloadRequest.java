package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/**
 * Carries payload text with its type name. No compression or encoding happens in this class, and
 * every field may be null.
 */
public class CompressPayloadRequest implements Serializable{

    /** Serial ID */
    static final long serialVersionUID = 1L;

    /**
     * This field spells it payLoadType while payloadData uses a lowercase l. Renaming either one
     * changes the key a field-based serializer writes.
     */
    private String payLoadType;
    private String payloadData;
    private SimAndDeviceData simAndDeviceData;
    private ClientInfo clientInfo;


    /**
     * @return the payLoadType
     */
    public String getPayLoadType() {
        return payLoadType;
    }

    /**
     * @param payLoadType the payLoadType to set
     */
    public void setPayLoadType(String payLoadType) {
        this.payLoadType = payLoadType;
    }

    /**
     * @return the payloadData
     */
    public String getPayloadData() {
        return payloadData;
    }

    /**
     * @param payloadData the payloadData to set
     */
    public void setPayloadData(String payloadData) {
        this.payloadData = payloadData;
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
}
