package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class ChangePinRequest implements Serializable {
    static final long serialVersionUID = 1L;

    private byte[] newPassword;
    private transient String enteredPassword;
    private String otp;
    private String secretAnswer;
    private String secretQuestion;
    private String username;
    private String validationToken;
    private ClientInfo clientInfo;
    private String currentPassword;
    private GpsInfo gpsInfo;
    private String rsaPubKeyReference;
    private SimAndDeviceData simAndDeviceData;

    /** The PIN as entered; only the encrypted bytes are sent. */
    public String getNewPassword() {
        return enteredPassword;
    }

    public void setNewPassword(String newPassword) {
        this.enteredPassword = newPassword;
    }

    public void setNewPassword(byte[] newPassword) {
        this.newPassword = newPassword;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public String getSecretAnswer() {
        return secretAnswer;
    }

    public void setSecretAnswer(String secretAnswer) {
        this.secretAnswer = secretAnswer;
    }

    public String getSecretQuestion() {
        return secretQuestion;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getValidationToken() {
        return validationToken;
    }

    public void setValidationToken(String validationToken) {
        this.validationToken = validationToken;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    public String getCurrentPassword() {
        return currentPassword;
    }

    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    public void setGpsInfo(GpsInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

    public String getRsaPubKeyReference() {
        return rsaPubKeyReference;
    }

    public void setRsaPubKeyReference(String rsaPubKeyReference) {
        this.rsaPubKeyReference = rsaPubKeyReference;
    }

    public SimAndDeviceData getSimAndDeviceData() {
        return simAndDeviceData;
    }

    public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
        this.simAndDeviceData = simAndDeviceData;
    }
}
