/*
 * Bundles the result of a fund transfer: an int action code, the transfer details, two
 * String-to-String message maps and an array of destination inputs. Each field is held by
 * reference as given, so the getters return the same map and array instances that were set, or
 * null if none was set.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import java.util.Map;

public class UserSendFundResponse implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Defaults to 0 when never set; the class attaches no meaning to particular values.
     */
    private int action;
    private FundTransferDetails fundTransferDetails;
    private Map<String, String> displayMessages;
    private Map<String, String> notificationMessages;
    /**
     * The getter returns this array itself, so writing to its elements changes what later callers
     * of getFundsInputs see.
     */
    private DestinationOfFundsInput[] fundsInputs;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

     /**
     * @return the fundTransferDetails
     */
    public FundTransferDetails getFundTransferDetails() {
        return fundTransferDetails;
    }

    /**
     * @param fundTransferDetails the fundTransferDetails to set
     */
    public void setFundTransferDetails(
            FundTransferDetails fundTransferDetails) {
        this.fundTransferDetails = fundTransferDetails;
    }

    public Map<String, String> getDisplayMessages() {
        return this.displayMessages;
    }

    public void setDisplayMessages(Map<String, String> displayMessages) {
        this.displayMessages = displayMessages;
    }

    public Map<String, String> getNotificationMessages() {
        return this.notificationMessages;
    }

    public void setNotificationMessages(Map<String, String> notificationMessages) {
        this.notificationMessages = notificationMessages;
    }

    /**
     * @return the fundsInputs
     */
    public DestinationOfFundsInput[] getFundsInputs() {
        return fundsInputs;
    }

    /**
     * @param fundsInputs the fundsInputs to set
     */
    public void setFundsInputs(DestinationOfFundsInput[] fundsInputs) {
        this.fundsInputs = fundsInputs;
    }
}
