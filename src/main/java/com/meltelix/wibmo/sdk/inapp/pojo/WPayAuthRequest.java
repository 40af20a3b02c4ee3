package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** The pay authorisation sent to the IAP server: the same fields as the 2FA one. */
public class WPayAuthRequest extends W2faAuthRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
