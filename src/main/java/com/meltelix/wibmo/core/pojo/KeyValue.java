package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class KeyValue implements Serializable {
    static final long serialVersionUID = 1L;

    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
