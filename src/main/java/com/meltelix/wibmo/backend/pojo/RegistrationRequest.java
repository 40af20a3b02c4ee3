package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class RegistrationRequest implements Serializable {
    static final long serialVersionUID = 1L;

    private ClientInfo clientInfo;
    private boolean deviceTrusted;
    private GpsInfo gpsInfo;
    private String keyIdToEnc;
    private byte[] pin;
    private SimAndDeviceData simAndDeviceData;

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public boolean getDeviceTrusted() {
        return deviceTrusted;
    }

    public void setDeviceTrusted(boolean deviceTrusted) {
        this.deviceTrusted = deviceTrusted;
    }

    public GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    public void setGpsInfo(GpsInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    public String getKeyIdToEnc() {
        return keyIdToEnc;
    }

    public void setKeyIdToEnc(String keyIdToEnc) {
        this.keyIdToEnc = keyIdToEnc;
    }

    public byte[] getPin() {
        return pin;
    }

    public void setPin(byte[] pin) {
        this.pin = pin;
    }

    public SimAndDeviceData getSimAndDeviceData() {
        return simAndDeviceData;
    }

    public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
        this.simAndDeviceData = simAndDeviceData;
    }
}
