package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class AccessStringInfoData implements Serializable {
    static final long serialVersionUID = 1L;

    private String accessData;
    private String defaultBankIdToRecieveFunds;
    private int verifiedStatus;
    private boolean primary;

    public String getAccessData() {
        return accessData;
    }

    public String getDefaultBankIdToRecieveFunds() {
        return defaultBankIdToRecieveFunds;
    }

    public int getVerifiedStatus() {
        return verifiedStatus;
    }

    public boolean isPrimary() {
        return primary;
    }
}
