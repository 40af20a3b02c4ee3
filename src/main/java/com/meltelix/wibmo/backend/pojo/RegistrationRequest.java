package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class RegistrationRequest implements Serializable {
    static final long serialVersionUID = 1L;

    private String referralCode;
    private String firstName;
    private String middleName;
    private String lastName;
    private String secretQuestion;
    private String answerToSecretQuestion;
    private String mobileOtp;
    private String userProfilePic;
    private String dateOfBirthYYYYMMDD;
    private String mobile;
    private String email;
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

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setSecretQuestion(String secretQuestion) {
        this.secretQuestion = secretQuestion;
    }

    public void setAnswerToSecretQuestion(String answerToSecretQuestion) {
        this.answerToSecretQuestion = answerToSecretQuestion;
    }

    public void setMobileOtp(String mobileOtp) {
        this.mobileOtp = mobileOtp;
    }

    public void setUserProfilePic(String userProfilePic) {
        this.userProfilePic = userProfilePic;
    }

    public void setDateOfBirthYYYYMMDD(String dateOfBirthYYYYMMDD) {
        this.dateOfBirthYYYYMMDD = dateOfBirthYYYYMMDD;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
