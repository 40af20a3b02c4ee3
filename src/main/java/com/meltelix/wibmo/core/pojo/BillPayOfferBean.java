package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class BillPayOfferBean implements Serializable {
    static final long serialVersionUID = 1L;

    private String offerDescription;
    private String offerText;

    public String getOfferDescription() {
        return offerDescription;
    }

    public String getOfferText() {
        return offerText;
    }
}
