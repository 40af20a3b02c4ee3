package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** The IAP server's answer to a pay authorisation. */
public class WPayAuthResponse extends W2faAuthResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
