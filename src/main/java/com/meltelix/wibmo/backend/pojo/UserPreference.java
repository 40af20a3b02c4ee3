/*
 * Carries three user defaults: a payment card, a shipping address and a billing address. Each is a
 * String that stays null until its setter is called, and no validation or formatting is applied.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class UserPreference implements Serializable {

    static final long serialVersionUID = 1L;

    /**
     * Stored as a plain String reference; the class never parses it or checks its form.
     */
    private String defaultPaymentCard;

    private String defaultShippingAddress;

    private String defaultBillingAddress;

    public String getDefaultBillingAddress() {
        return defaultBillingAddress;
    }

    public void setDefaultBillingAddress(String defaultBillingAddress) {
        this.defaultBillingAddress = defaultBillingAddress;
    }

    public String getDefaultPaymentCard() {
        return defaultPaymentCard;
    }

    public void setDefaultPaymentCard(String defaultPaymentCard) {
        this.defaultPaymentCard = defaultPaymentCard;
    }

    public String getDefaultShippingAddress()
    {
        return defaultShippingAddress;
    }

    public void setDefaultShippingAddress(String defaultShippingAddress) {
        this.defaultShippingAddress = defaultShippingAddress;
    }
}
