package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class FormInput implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String label;
    private String inputType;
    private String inputValue;
    private String comment;
    private boolean editable;
    private boolean mandatory;
    private boolean allowStore;
    private int maxLength;
    private int minLength;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getInputType() {
        return inputType;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public boolean isAllowStore() {
        return allowStore;
    }

    public void setAllowStore(boolean allowStore) {
        this.allowStore = allowStore;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }
}
