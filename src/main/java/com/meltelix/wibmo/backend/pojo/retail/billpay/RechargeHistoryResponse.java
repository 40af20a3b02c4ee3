package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class RechargeHistoryResponse implements Serializable {
    static final long serialVersionUID = 1L;

    private java.util.List<RecentTransaction> recentTransaction;
    private String responseCode;
    private String responseMessage;

    public java.util.List<RecentTransaction> getRecentTransaction() {
        return recentTransaction;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
}
