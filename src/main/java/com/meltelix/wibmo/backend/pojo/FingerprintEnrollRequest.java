package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class FingerprintEnrollRequest implements Serializable {
    static final long serialVersionUID = 1L;

    private String base64PublicKey;
    private String base64b64SigBytes;
    private ClientInfo clientInfo;
    private String password;
    private String salt;
    private SimAndDeviceData simAndDeviceData;
    private String username;

    public String getBase64PublicKey() {
        return base64PublicKey;
    }

    public void setBase64PublicKey(String base64PublicKey) {
        this.base64PublicKey = base64PublicKey;
    }

    public String getBase64b64SigBytes() {
        return base64b64SigBytes;
    }

    public void setBase64b64SigBytes(String base64b64SigBytes) {
        this.base64b64SigBytes = base64b64SigBytes;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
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

    public SimAndDeviceData getSimAndDeviceData() {
        return simAndDeviceData;
    }

    public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
        this.simAndDeviceData = simAndDeviceData;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
