package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class MvisaProcessRequest implements Serializable {
    static final long serialVersionUID = 1L;
    private String dataPickUpCode;
    private String msgHash;
    private String wibmoTxnId;
    private String resDesc;
    private String resCode;

    private com.meltelix.wibmo.sdk.inapp.pojo.DeviceInfo deviceInfo;
    private String merchantId;
    private String qrType;

    public com.meltelix.wibmo.sdk.inapp.pojo.DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getQrType() {
        return qrType;
    }

    public void setQrType(String qrType) {
        this.qrType = qrType;
    }

    public void setResCode(String resCode) {
        this.resCode = resCode;
    }

    public String getResCode() {
        return resCode;
    }

    public void setResDesc(String resDesc) {
        this.resDesc = resDesc;
    }

    public String getResDesc() {
        return resDesc;
    }

    public void setWibmoTxnId(String wibmoTxnId) {
        this.wibmoTxnId = wibmoTxnId;
    }

    public String getWibmoTxnId() {
        return wibmoTxnId;
    }

    public void setMsgHash(String msgHash) {
        this.msgHash = msgHash;
    }

    public String getMsgHash() {
        return msgHash;
    }

    public void setDataPickUpCode(String dataPickUpCode) {
        this.dataPickUpCode = dataPickUpCode;
    }

    public String getDataPickUpCode() {
        return dataPickUpCode;
    }

    public void setDeviceInfo(com.meltelix.wibmo.sdk.inapp.pojo.DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
