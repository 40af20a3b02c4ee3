package com.meltelix.wibmo.sdk.qco.pojo;

import java.io.Serializable;

/** The quick-checkout result handed back to the merchant: the request's status fields as the poll filled them in. */
public class QcoMerchantRes extends QcoMerchantReq implements Serializable {
    private static final long serialVersionUID = 1L;
}
