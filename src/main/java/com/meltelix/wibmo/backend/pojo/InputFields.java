package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/** One input field of a fund source or destination: its id and the value entered. */
public class InputFields implements Serializable {
    static final long serialVersionUID = 1L;

    private String id;
    private String inputValue;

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
}
