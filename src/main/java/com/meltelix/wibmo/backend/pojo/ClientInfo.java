/*
 * Serializable bean describing the client device (OS name and version, maker, model, a numeric
 * device type and a device name), read and written through plain getters and setters that neither
 * validate nor default their values.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class ClientInfo implements Serializable {

    /** Serial ID. */
    static final long serialVersionUID = 1L;

    /**
     * Each String field stays null until its setter runs, and setters store null or empty values
     * unchanged.
     */
    private String clientOsName;
    private String clientOsVersion;
    private String clientMaker;
    private String clientModel;
    /**
     * Primitive int, so an unset device type reads as 0 and cannot be told apart from a device
     * type explicitly set to 0.
     */
    private int clientDeviceType;
    private String clientDeviceName;

    public String getClientOsName() {
        return clientOsName ;
    }

    public void setClientOsName(String clientOsName) {
        this.clientOsName = clientOsName;
    }

    public String getClientOsVersion() {
        return clientOsVersion ;
    }

    public void setClientOsVersion(String clientOsVersion) {
        this.clientOsVersion = clientOsVersion;
    }

    public String getClientMaker() {
        return clientMaker ;
    }

    public void setClientMaker(String clientMaker) {
        this.clientMaker = clientMaker;
    }

    public String getClientModel() {
        return clientModel;
    }

    public void setClientModel(String clientModel) {
        this.clientModel = clientModel;
    }

    public int getClientDeviceType() {
        return clientDeviceType ;
    }

    public void setClientDeviceType(int clientDeviceType) {
        this.clientDeviceType = clientDeviceType;
    }

    /**
     * @return the clientDeviceName
     */
    public String getClientDeviceName() {
        return clientDeviceName;
    }

    /**
     * @param clientDeviceName the clientDeviceName to set
     */
    public void setClientDeviceName(String clientDeviceName) {
        this.clientDeviceName = clientDeviceName;
    }

}
