/*
 * Carries an RSA public key in encoded string form together with the reference that names it,
 * copied from a backend WibmoPublicKey by parse.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.backend.pojo.WibmoPublicKey;

import java.io.Serializable;

public class WibmoRSAKeyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "wibmo.core.pojo.WibmoRSAKeyInfo";

    private String rsaPubKeyReference;
    private String rsaPubKey; // Encoded public key

    public String getRsaPubKeyReference() {
        return rsaPubKeyReference;
    }

    public void setRsaPubKeyReference(String rsaPubKeyReference) {
        this.rsaPubKeyReference = rsaPubKeyReference;
    }

    public String getRsaPubKey() {
        return rsaPubKey;
    }

    public void setRsaPubKey(String rsaPubKey) {
        this.rsaPubKey = rsaPubKey;
    }

    /**
     * Copies both values straight across; pubKey is dereferenced without a check, so null throws
     * NullPointerException.
     */
    public static WibmoRSAKeyInfo parse(WibmoPublicKey pubKey) {

        WibmoRSAKeyInfo keyInfo = new WibmoRSAKeyInfo();

        keyInfo.setRsaPubKey(pubKey.getEncodedPublicKey());
        keyInfo.setRsaPubKeyReference(pubKey.getKeyReference());

        return keyInfo;
    }
}
