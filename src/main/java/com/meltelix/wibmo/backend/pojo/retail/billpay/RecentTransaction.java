package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class RecentTransaction implements Serializable {
    static final long serialVersionUID = 1L;

    private TransactionDetails transactionDetails;

    public TransactionDetails getTransactionDetails() {
        return transactionDetails;
    }
}
