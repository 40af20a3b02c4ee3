package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class MvisaProcessRequest implements Serializable {
    static final long serialVersionUID = 1L;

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
}
