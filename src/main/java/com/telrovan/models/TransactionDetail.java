/*
 * Plain holder for a transaction's JSON body, payment flag, description, amount, ids and error
 * message.
 */
package com.telrovan.models;

public class TransactionDetail {
    public String jsonBody;
    public boolean isPaymentDone;
    public String txnDesc;
    public String txnAmount;
    public String requestGeneratedId;
    public String errorMsg;
    public String merTxnId;
}
