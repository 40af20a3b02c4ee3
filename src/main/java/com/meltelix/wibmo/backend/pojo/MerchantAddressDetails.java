/*
 * Serializable holder for one merchant address made of three String fields: line1, city and zip
 * code.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class MerchantAddressDetails implements Serializable {

    /** Serial ID. */
    static final long serialVersionUID = 1L;

    /**
     * All three fields stay null until set.
     */
    private String line1;
    private String city;
    private String zipCode;

    public String getLine1() {
        return line1;
    }

    /**
     * Each setter returns this, allowing new
     * MerchantAddressDetails().setLine1(a).setCity(b).setZipCode(c) in one expression.
     */
    public MerchantAddressDetails setLine1(String line1) {
        this.line1 = line1;
        return this;
    }

    public String getZipCode() {
        return zipCode;
    }

    public MerchantAddressDetails setZipCode(String zipCode) {
        this.zipCode = zipCode;
        return this;
    }

    public String getCity() {
        return city;
    }

    public MerchantAddressDetails setCity(String city) {
        this.city = city;
        return this;
    }
}
