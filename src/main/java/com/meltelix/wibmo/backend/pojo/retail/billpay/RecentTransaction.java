package com.meltelix.wibmo.backend.pojo.retail.billpay;

import java.io.Serializable;
import java.util.List;

/** The recent recharges of one service. Mapped by Gson. */
public class RecentTransaction implements Serializable {
    static final long serialVersionUID = 1L;

    private List<TransactionDetails> transactionDetails;

    public List<TransactionDetails> getTransactionDetails() {
        return transactionDetails;
    }
}
