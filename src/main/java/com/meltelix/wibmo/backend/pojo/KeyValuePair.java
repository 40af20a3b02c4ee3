package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/** A key and its value, as posted back from a browser redirect. */
public class KeyValuePair implements Serializable {
    static final long serialVersionUID = 1L;

    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
