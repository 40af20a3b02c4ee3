/*
 * Holds the details of one transaction notification as plain fields that are set and read through
 * paired accessors, with no logic or checks. Every field starts null or false until its setter
 * runs, and being Serializable lets a whole instance be passed between components.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import java.util.Date;

public class TxnNotifyData implements Serializable {

    private String txnId;

    private String narration;

    private String tToken;

    private String txnType;

    /**
     * The setter and getter hand over the same Date object, so changing it after the call also
     * changes the value held here.
     */
    private Date time;

    /**
     * The amount is kept as text, so no arithmetic or rounding happens here, and whatever string
     * the caller sets comes back unchanged.
     */
    private String amount;

    private String transferDescription;

    /**
     * The flag and the key are independent fields, and nothing here ties setting one to the other.
     */
    private boolean locationPosting;
    private String locationPostingKey;


    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTransferDescription() {
        return transferDescription;
    }

    public void setTransferDescription(String transferDescription) {
        this.transferDescription = transferDescription;
    }

    public String getTxnId() {
        return txnId;
    }

    public void setTxnId(String txnId) {
        this.txnId = txnId;
    }

    public String getNarration() {
        return narration;
    }

    public void setNarration(String narration) {
        this.narration = narration;
    }

    public String gettToken() {
        return tToken;
    }

    public void settToken(String tToken) {
        this.tToken = tToken;
    }

    public String getTxnType() {
        return txnType;
    }

    public void setTxnType(String txnType) {
        this.txnType = txnType;
    }

    public boolean isLocationPosting() {
        return locationPosting;
    }

    public void setLocationPosting(boolean locationPosting) {
        this.locationPosting = locationPosting;
    }

    public String getLocationPostingKey() {
        return locationPostingKey;
    }

    public void setLocationPostingKey(String locationPostingKey) {
        this.locationPostingKey = locationPostingKey;
    }
}
