package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** The server's answer to a pay init: the same fields as the 2FA answer. */
public class WPayInitResponse extends W2faInitResponse implements Serializable {
    private static final long serialVersionUID = 1L;
}
