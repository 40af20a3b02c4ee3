package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/**
 * Request to load funds. It carries source-of-fund ids, flags, inputs and device data, and this
 * class checks none of them and requires none.
 */
public class LoadFundRequest implements Serializable {

    static final long serialVersionUID = 1;
    private String sourceOfFundId;
    private String userSourceOfFundId;
    /**
     * Both boolean flags read false unless set.
     */
    private boolean newSourceOfFund;
    private String sourceOfFundAliasName;
    private boolean saveUserSF;
    /**
     * Arrays are stored and returned as the same reference, not copied. Changing an element after
     * setInputs also changes this request.
     */
    private FundsInput[] inputs;
    /**
     * Same sharing as inputs: setBrowserRedirectResponse keeps the caller's array rather than a
     * copy.
     */
    private KeyValuePair[] browserRedirectResponse;
    private SimAndDeviceData simAndDeviceData;
    private ClientInfo clientInfo;
    private GpsInfo gpsInfo;
    /**
     * A plain String; no URL parsing or validation happens here.
     */
    private String postedURL;
    private String pcAccountNumber;

    /**
     * @return the pcAccountNumber
     */
    public String getPcAccountNumber() {
        return pcAccountNumber;
    }
    /**
     * @param pcAccountNumber the pcAccountNumber to set
     */
    public void setPcAccountNumber(String pcAccountNumber) {
        this.pcAccountNumber = pcAccountNumber;
    }
    /**
     * @return the postedURL
     */
    public String getPostedURL() {
        return postedURL;
    }
    /**
     * @param postedURL the postedURL to set
     */
    public void setPostedURL(String postedURL) {
        this.postedURL = postedURL;
    }
    /**
     * @return the sourceOfFundId
     */
    public String getSourceOfFundId() {
        return sourceOfFundId;
    }
    /**
     * @param sourceOfFundId the sourceOfFundId to set
     */
    public void setSourceOfFundId(String sourceOfFundId) {
        this.sourceOfFundId = sourceOfFundId;
    }
    /**
     * @return the userSourceOfFundId
     */
    public String getUserSourceOfFundId() {
        return userSourceOfFundId;
    }
    /**
     * @param userSourceOfFundId the userSourceOfFundId to set
     */
    public void setUserSourceOfFundId(String userSourceOfFundId) {
        this.userSourceOfFundId = userSourceOfFundId;
    }
    /**
     * @return the newSourceOfFund
     */
    public boolean isNewSourceOfFund() {
        return newSourceOfFund;
    }
    /**
     * @param newSourceOfFund the newSourceOfFund to set
     */
    public void setNewSourceOfFund(boolean newSourceOfFund) {
        this.newSourceOfFund = newSourceOfFund;
    }


    /**
     * @return the sourceOfFundAliasName
     */
    public String getSourceOfFundAliasName() {
        return sourceOfFundAliasName;
    }

    /**
     * @param sourceOfFundAliasName the sourceOfFundAliasName to set
     */
    public void setSourceOfFundAliasName(String sourceOfFundAliasName) {
        this.sourceOfFundAliasName = sourceOfFundAliasName;
    }

    /**
     * @return the saveUserSF
     */
    public boolean isSaveUserSF() {
        return saveUserSF;
    }

    /**
     * @param saveUserSF the saveUserSF to set
     */
    public void setSaveUserSF(boolean saveUserSF) {
        this.saveUserSF = saveUserSF;
    }

    /**
     * @return the inputs
     */
    public FundsInput[] getInputs() {
        return inputs;
    }

    /**
     * @param inputs the inputs to set
     */
    public void setInputs(FundsInput[] inputs) {
        this.inputs = inputs;
    }

    /**
     * @return the browserRedirectResponse
     */
    public KeyValuePair[] getBrowserRedirectResponse() {
        return browserRedirectResponse;
    }

    /**
     * @param browserRedirectResponse the browserRedirectResponse to set
     */
    public void setBrowserRedirectResponse(KeyValuePair[] browserRedirectResponse) {
        this.browserRedirectResponse = browserRedirectResponse;
    }

    /**
     * @return the simAndDeviceData
     */
    public SimAndDeviceData getSimAndDeviceData() {
        return simAndDeviceData;
    }

    /**
     * @param simAndDeviceData the simAndDeviceData to set
     */
    public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
        this.simAndDeviceData = simAndDeviceData;
    }

    /**
     * @return the clientInfo
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * @param clientInfo the clientInfo to set
     */
    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * @return the gpsInfo
     */
    public GpsInfo getGpsInfo() {
        return gpsInfo;
    }

    /**
     * @param gpsInfo the gpsInfo to set
     */
    public void setGpsInfo(GpsInfo gpsInfo) {
        this.gpsInfo = gpsInfo;
    }

}
