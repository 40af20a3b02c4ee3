package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;
import java.util.Date;

/** Server data, mapped by Gson. */
public class UnclaimedFund implements Serializable {
    static final long serialVersionUID = 1L;

    private String accessData;
    private String amountFormatted;
    private java.util.Date claimLastDate;
    private String senderComments;
    private String senderName;
    private long sentAsGiftOrCash;
    private java.util.Date transactionDate;
    private String transactionId;

    public String getAccessData() {
        return accessData;
    }

    public String getAmountFormatted() {
        return amountFormatted;
    }

    public java.util.Date getClaimLastDate() {
        return claimLastDate;
    }

    public String getSenderComments() {
        return senderComments;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getSentAsGiftOrCash() {
        return sentAsGiftOrCash;
    }

    public java.util.Date getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
