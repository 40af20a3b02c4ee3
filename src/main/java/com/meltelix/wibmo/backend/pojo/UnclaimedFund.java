package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;
import java.util.Date;

/** Server data, mapped by Gson. */
public class UnclaimedFund implements Serializable {
    static final long serialVersionUID = 1L;

    private String accessData;
    private String amountFormatted;
    private String claimLastDate;
    private String senderComments;
    private String senderName;
    private String sentAsGiftOrCash;
    private String transactionDate;
    private String transactionId;

    public String getAccessData() {
        return accessData;
    }

    public String getAmountFormatted() {
        return amountFormatted;
    }

    public String getClaimLastDate() {
        return claimLastDate;
    }

    public String getSenderComments() {
        return senderComments;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSentAsGiftOrCash() {
        return sentAsGiftOrCash;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionId() {
        return transactionId;
    }
}
