package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class DeviceInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String deviceID;
    private String deviceType;
    private String deviceMake;
    private String deviceModel;
    private String osType;
    private String osVersion;
    private String appInstalled;
    private String wibmoSdkVersion;
    private String wibmoAppVersion;

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceMake() {
        return deviceMake;
    }

    public void setDeviceMake(String deviceMake) {
        this.deviceMake = deviceMake;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getOsType() {
        return osType;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppInstalled() {
        return appInstalled;
    }

    public void setAppInstalled(String appInstalled) {
        this.appInstalled = appInstalled;
    }

    public String getWibmoSdkVersion() {
        return wibmoSdkVersion;
    }

    public void setWibmoSdkVersion(String wibmoSdkVersion) {
        this.wibmoSdkVersion = wibmoSdkVersion;
    }

    public String getWibmoAppVersion() {
        return wibmoAppVersion;
    }

    public void setWibmoAppVersion(String wibmoAppVersion) {
        this.wibmoAppVersion = wibmoAppVersion;
    }
}
