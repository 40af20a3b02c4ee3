/*
 * Groups the details of one payment request: the transaction info, the payment SDK's merchant and
 * customer objects, a message hash, card and type strings, and the ids tied to the request.
 */
package com.telrovan.models;

import com.meltelix.wibmo.sdk.inapp.pojo.CustomerInfo;
import com.meltelix.wibmo.sdk.inapp.pojo.MerchantInfo;

public class TransactionPaymentDetail {
    public String requestGeneratedId;
    public String chargeCard;
    public TransactionInfo transactionInfo;
    public MerchantInfo merchantInfo;
    public String wibmoTxnId;
    public String msgHash;
    public CustomerInfo customerInfo;
    public String txnType;

    /**
     * Prints all eight fields, relying on each nested object's own toString for transactionInfo,
     * customerInfo and merchantInfo.
     */
    @Override
    public String toString() {
        return "TransactionPaymentDetail{" +
                "txnType='" + txnType + '\'' +
                ", transactionInfo=" + transactionInfo +
                ", chargeCard='" + chargeCard + '\'' +
                ", wibmoTxnId='" + wibmoTxnId + '\'' +
                ", msgHash='" + msgHash + '\'' +
                ", customerInfo=" + customerInfo +
                ", requestGeneratedId='" + requestGeneratedId + '\'' +
                ", merchantInfo=" + merchantInfo +
                '}';
    }
}
