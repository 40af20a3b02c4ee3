package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/** One input field of a fund source or destination: its id and the value entered. */
public class InputFields implements Serializable {
    static final long serialVersionUID = 1L;

    private String id;
    private String inputValue;
    private String inputType;
    private String label;
    private int maxLength;
    private int minLength;
    private boolean allowStore;
    private boolean editable;
    private boolean mandatory;
    private String comment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getInputValue() {
        return inputValue;
    }

    public void setInputValue(String inputValue) {
        this.inputValue = inputValue;
    }

    public String getInputType() {
        return inputType;
    }

    public String getLabel() {
        return label;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getMinLength() {
        return minLength;
    }

    public boolean isAllowStore() {
        return allowStore;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public String getComment() {
        return comment;
    }
}
