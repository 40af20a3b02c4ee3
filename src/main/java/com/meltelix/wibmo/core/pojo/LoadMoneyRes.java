package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;
import java.util.Date;

/** Server data, mapped by Gson. */
public class LoadMoneyRes implements Serializable {
    static final long serialVersionUID = 1L;

    private int action;
    private String aliasName;
    private String amount;
    private String date;
    private String fundType;
    private String headerMessage;
    private java.util.List<FundInput> inputList;
    private java.util.Map<String, String> keyValueMap;
    private String ref;
    private String loadedFrom;
    private String transferDesc;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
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

    public java.util.List<FundInput> getInputList() {
        return inputList;
    }

    public void setInputList(java.util.List<FundInput> inputList) {
        this.inputList = inputList;
    }

    public java.util.Map<String, String> getKeyValueMap() {
        return keyValueMap;
    }

    public void setKeyValueMap(java.util.Map<String, String> keyValueMap) {
        this.keyValueMap = keyValueMap;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getLoadedFrom() {
        return loadedFrom;
    }

    public void setLoadedFrom(String loadedFrom) {
        this.loadedFrom = loadedFrom;
    }

    public String getTransferDesc() {
        return transferDesc;
    }

    public void setTransferDesc(String transferDesc) {
        this.transferDesc = transferDesc;
    }
}
