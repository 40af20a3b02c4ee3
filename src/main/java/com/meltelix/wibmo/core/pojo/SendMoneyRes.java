/*
 * Holds the result of a send-money call: an int action code, a map of extra key-value strings,
 * text fields describing the transfer, and a limit for status checks. Every field is set only
 * through its setter. Unset strings and the map stay null, and action stays 0.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import java.util.Map;

public class SendMoneyRes implements Serializable {

    /**
     * Its values carry no meaning inside this class, and it is 0 until setAction is called.
     */
    private int action;

    /**
     * Stored by reference, not copied, so later changes the caller makes to the map appear here
     * too.
     */
    private Map<String, String> keyValueMap;

    private String aliasName;
    private String date;
    private String fundType;
    private String headerMessage;
    private String sentTo;
    private String ref;
    private String transferDesc;
    private String amount;
    private String dfGpId;


    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }


    /**
     * Starts at 200000 for every new object and changes only through setMaxTimeForStatusChk. The
     * unit is not defined in this class.
     */
    private long maxTimeForStatusChk = 200000L;

    public Map<String, String> getKeyValueMap() {
        return keyValueMap;
    }

    public void setKeyValueMap(Map<String, String> keyValueMap) {
        this.keyValueMap = keyValueMap;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFundType() {
        return fundType;
    }

    public void setFundType(String fundType) {
        this.fundType = fundType;
    }

    public String getHeaderMessage() {
        return headerMessage;
    }

    public void setHeaderMessage(String headerMessage) {
        this.headerMessage = headerMessage;
    }

    public String getSentTo() {
        return sentTo;
    }

    public void setSentTo(String sentTo) {
        this.sentTo = sentTo;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getTransferDesc() {
        return transferDesc;
    }

    public void setTransferDesc(String transferDesc) {
        this.transferDesc = transferDesc;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDfGpId() {
        return dfGpId;
    }

    public void setDfGpId(String dfGpId) {
        this.dfGpId = dfGpId;
    }


    public long getMaxTimeForStatusChk() {
        return maxTimeForStatusChk;
    }

    public void setMaxTimeForStatusChk(long maxTimeForStatusChk) {
        this.maxTimeForStatusChk = maxTimeForStatusChk;
    }
}
