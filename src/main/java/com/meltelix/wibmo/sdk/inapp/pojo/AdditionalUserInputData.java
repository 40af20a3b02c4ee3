package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class AdditionalUserInputData implements Serializable {
    private static final long serialVersionUID = 1L;
    private java.util.ArrayList<FormInput> formInput;
    private java.util.ArrayList<KeyValue> browserKeyValue;
    private String redirectFormAction;
    private String redirectPageText;
    private String returnUrl;

    public java.util.ArrayList<FormInput> getFormInput() {
        return formInput;
    }

    public void setFormInput(java.util.ArrayList<FormInput> formInput) {
        this.formInput = formInput;
    }

    public java.util.ArrayList<KeyValue> getBrowserKeyValue() {
        return browserKeyValue;
    }

    public void setBrowserKeyValue(java.util.ArrayList<KeyValue> browserKeyValue) {
        this.browserKeyValue = browserKeyValue;
    }

    public String getRedirectFormAction() {
        return redirectFormAction;
    }

    public void setRedirectFormAction(String redirectFormAction) {
        this.redirectFormAction = redirectFormAction;
    }

    public String getRedirectPageText() {
        return redirectPageText;
    }

    public void setRedirectPageText(String redirectPageText) {
        this.redirectPageText = redirectPageText;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnUrl) {
        this.returnUrl = returnUrl;
    }
}
