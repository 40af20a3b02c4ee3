package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class MerchantAppPartner implements Serializable {
    static final long serialVersionUID = 1L;

    private String partnerAppPackage;
    private String partnerCategory;
    private String partnerImage;
    private String partnerName;

    public String getPartnerAppPackage() {
        return partnerAppPackage;
    }

    public String getPartnerCategory() {
        return partnerCategory;
    }

    public String getPartnerImage() {
        return partnerImage;
    }

    public String getPartnerName() {
        return partnerName;
    }
}
