package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class ValidateConsumerResponse implements Serializable {
    static final long serialVersionUID = 1L;

    private com.meltelix.wibmo.backend.pojo.retail.billpay.Payload payload;
    private String responseCode;
    private String responseMessage;

    public com.meltelix.wibmo.backend.pojo.retail.billpay.Payload getPayload() {
        return payload;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
