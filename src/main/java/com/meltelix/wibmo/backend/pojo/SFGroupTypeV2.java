package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class SFGroupTypeV2 implements Serializable {
    static final long serialVersionUID = 1L;

    private String groupTypeId;
    private String groupTypeName;

    public String getGroupTypeId() {
        return groupTypeId;
    }

    public String getGroupTypeName() {
        return groupTypeName;
    }
}
