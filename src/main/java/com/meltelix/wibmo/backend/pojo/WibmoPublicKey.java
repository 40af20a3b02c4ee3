/*
 * Extends WibmoResponse with two Strings, a key reference and an encoded public key, which are
 * stored and returned unchanged.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/**
 * WibmoPublicKey is pojo class defining a public key and its reference.
 */

public class WibmoPublicKey extends WibmoResponse implements Serializable {
    private static final String TAG = "WibmoPublicKey";
    private static final long serialVersionUID = 1L;

    private String keyReference;
    /**
     * Held as a String; no decoding or key parsing happens in this class.
     */
    private String encodedPublicKey;

    public String getEncodedPublicKey() {
        return encodedPublicKey;
    }

    public void setEncodedPublicKey(String encodedPublicKey) {
        this.encodedPublicKey = encodedPublicKey;
    }

    public String getKeyReference() {
        return keyReference;
    }

    public void setKeyReference(String keyReference) {
        this.keyReference = keyReference;
    }
}
