/*
 * Serializable answer to an add-funds call: an int action code, fund details, two string maps and
 * an array of inputs. The maps and array are stored and returned by reference, so a caller that
 * edits a returned map changes this response as well.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import java.util.Map;

public class UserAddFundsResponse implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Unset, the action code reads as 0; no constants for it are defined here.
     */
    private int action;

    private AddFundDetails addFundDetails;

    /**
     * Null until set; keys and values pass through unchanged.
     */
    private Map<String, String> browserPostKeyValuePairs;

    private Map<String, String> displayMessages;

    private FundsInput[] fundsInputs;

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public AddFundDetails getAddFundDetails() {
        return addFundDetails;
    }

    public void setAddFundDetails(AddFundDetails addFundDetails) {
        this.addFundDetails = addFundDetails;
    }

    public Map<String, String> getBrowserPostKeyValuePairs() {
        return browserPostKeyValuePairs;
    }

    public void setBrowserPostKeyValuePairs(
            Map<String, String> browserPostKeyValuePairs) {
        this.browserPostKeyValuePairs = browserPostKeyValuePairs;
    }

    public Map<String, String> getDisplayMessages() {
        return displayMessages;
    }

    public void setDisplayMessages(Map<String, String> displayMessages) {
        this.displayMessages = displayMessages;
    }

    public FundsInput[] getFundsInputs() {
        return fundsInputs;
    }

    public void setFundsInputs(FundsInput[] fundsInputs) {
        this.fundsInputs = fundsInputs;
    }

}
