package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/**
 * Response carrying a public key, a reference to it and a further key. All three are Strings
 * passed through without decoding or checks.
 */
public class GenPublicKeyForPVCResponse implements Serializable {

    static final long serialVersionUID = 1;
    private String rsaPubKey;
    /**
     * Nothing here stops this from being set without rsaPubKey, or the other way round.
     */
    private String rsaPubKeyReference;
    private String aesKeyForRsa;

    /**
     * @return the rsaPubKey
     */
    public String getRsaPubKey() {
        return rsaPubKey;
    }
    /**
     * @param rsaPubKey the rsaPubKey to set
     */
    public void setRsaPubKey(String rsaPubKey) {
        this.rsaPubKey = rsaPubKey;
    }
    /**
     * @return the rsaPubKeyReference
     */
    public String getRsaPubKeyReference() {
        return rsaPubKeyReference;
    }
    /**
     * @param rsaPubKeyReference the rsaPubKeyReference to set
     */
    public void setRsaPubKeyReference(String rsaPubKeyReference) {
        this.rsaPubKeyReference = rsaPubKeyReference;
    }
    /**
     * @return the aesKeyForRsa
     */
    public String getAesKeyForRsa() {
        return aesKeyForRsa;
    }
    /**
     * @param aesKeyForRsa the aesKeyForRsa to set
     */
    public void setAesKeyForRsa(String aesKeyForRsa) {
        this.aesKeyForRsa = aesKeyForRsa;
    }

}
