package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class W2faAuthRequest implements Serializable {
    private static final long serialVersionUID = 1L;
    private String wibmoTxnId;
    private String wibmoTxnToken;
    private String userId;
    private String userAuthToken;
    private String userPcAccount;
    private MerchantInfo merchantInfo;
    private PaymentCardInfo paymentCardInfo;
    private DeviceInfo deviceInfo;
    private AdditionalUserInputData additionalUserInputData;

    public String getWibmoTxnId() {
        return wibmoTxnId;
    }

    public void setWibmoTxnId(String wibmoTxnId) {
        this.wibmoTxnId = wibmoTxnId;
    }

    public String getWibmoTxnToken() {
        return wibmoTxnToken;
    }

    public void setWibmoTxnToken(String wibmoTxnToken) {
        this.wibmoTxnToken = wibmoTxnToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserAuthToken() {
        return userAuthToken;
    }

    public void setUserAuthToken(String userAuthToken) {
        this.userAuthToken = userAuthToken;
    }

    public String getUserPcAccount() {
        return userPcAccount;
    }

    public void setUserPcAccount(String userPcAccount) {
        this.userPcAccount = userPcAccount;
    }

    public MerchantInfo getMerchantInfo() {
        return merchantInfo;
    }

    public void setMerchantInfo(MerchantInfo merchantInfo) {
        this.merchantInfo = merchantInfo;
    }

    public PaymentCardInfo getPaymentCardInfo() {
        return paymentCardInfo;
    }

    public void setPaymentCardInfo(PaymentCardInfo paymentCardInfo) {
        this.paymentCardInfo = paymentCardInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public AdditionalUserInputData getAdditionalUserInputData() {
        return additionalUserInputData;
    }

    public void setAdditionalUserInputData(AdditionalUserInputData additionalUserInputData) {
        this.additionalUserInputData = additionalUserInputData;
    }
}
