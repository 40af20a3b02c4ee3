package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** A merchant's pay request: the 2FA request's fields, for a transaction that is also charged. */
public class WPayInitRequest extends W2faInitRequest implements Serializable {
    private static final long serialVersionUID = 1L;
}
