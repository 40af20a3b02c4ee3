package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/**
 * Login request holding credentials, app version and device data. No field is transient, so Java
 * serialization writes all of them.
 */
public class LoginRequest implements Serializable{

    /** Serial ID */
    static final long serialVersionUID = 1L;
    private String username;
    private String password;
    private String salt;
    /**
     * A long that reads 0 when never set; nothing here checks its range.
     */
    private long appVersion;
    /**
     * Reads false unless set.
     */
    private boolean triggerDvcIfReq;
    /**
     * Stored as given; nothing in this class decodes or checks the text.
     */
    private String b64FingerprintSignature;
    private SimAndDeviceData simAndDeviceData;
    private ClientInfo clientInfo;
    private GpsInfo gpsInfo;

    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getSalt() {
        return salt;
    }
    public void setSalt(String salt) {
        this.salt = salt;
    }

    /**
     * @return the appVersion
     */
    public long getAppVersion() {
        return appVersion;
    }
    /**
     * @param appVersion the appVersion to set
     */
    public void setAppVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * @return the triggerDvcIfReq
     */
    public boolean isTriggerDvcIfReq() {
        return triggerDvcIfReq;
    }

    /**
     * @param triggerDvcIfReq the triggerDvcIfReq to set
     */
    public void setTriggerDvcIfReq(boolean triggerDvcIfReq) {
        this.triggerDvcIfReq = triggerDvcIfReq;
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

    /**
     * @return the b64FingerprintSignature
     */
    public String getB64FingerprintSignature() {
        return b64FingerprintSignature;
    }

    /**
     * @param b64FingerprintSignature the b64FingerprintSignature to set
     */
    public void setB64FingerprintSignature(String b64FingerprintSignature) {
        this.b64FingerprintSignature = b64FingerprintSignature;
    }
}
