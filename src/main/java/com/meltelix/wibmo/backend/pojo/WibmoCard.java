/*
 * Holds card details: number, expiry month and year, cvv2, association id, bin, a reference, and a
 * status with its description. Every field is a String except the int status. Each setter returns
 * this, so an instance can be filled in one chained expression such as new
 * WibmoCard().setCardnumber(n).setExpiryMM(m).setStatus(1).
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class WibmoCard implements Serializable {

    static final long serialVersionUID = 1L;

    private String cardnumber;

    /**
     * Month and year are separate Strings, so a value like "07" keeps its leading zero; nothing
     * here checks the range or format.
     */
    private String expiryMM;

    private String expiryYYYY;

    private String cvv2;

    private String cardAssociationId;

    /**
     * Starts at 0 until set; statusDesc is stored separately and is never derived from this value.
     */
    private int status;

    private String cardBin;

    private String cardRef1;

    private String statusDesc;

    public String getCardnumber() {
        return this.cardnumber;
    }

    /**
     * Returning this instead of void is what makes chaining possible; the value is stored without
     * trimming or validation.
     */
    public WibmoCard setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
        return this;
    }

    public String getExpiryMM() {
        return this.expiryMM;
    }

    public WibmoCard setExpiryMM(String expiryMM) {
        this.expiryMM = expiryMM;
        return this;
    }

    public String getExpiryYYYY() {
        return this.expiryYYYY;
    }

    public WibmoCard setExpiryYYYY(String expiryYYYY) {
        this.expiryYYYY = expiryYYYY;
        return this;
    }

    public String getCvv2() {
        return this.cvv2;
    }

    public WibmoCard setCvv2(String cvv2) {
        this.cvv2 = cvv2;
        return this;
    }

    public String getCardAssociationId() {
        return this.cardAssociationId;
    }

    public WibmoCard setCardAssociationId(String cardAssociationId) {
        this.cardAssociationId = cardAssociationId;
        return this;
    }

    public int getStatus() {
        return this.status;
    }

    public WibmoCard setStatus(int status) {
        this.status = status;
        return this;
    }

    public String getStatusDesc() {
        return this.statusDesc;
    }

    public WibmoCard setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
        return this;
    }

    /**
     * @return the cardBin
     */
    public String getCardBin() {
        return cardBin;
    }

    /**
     * @param cardBin the cardBin to set
     */
    public WibmoCard setCardBin(String cardBin) {
        this.cardBin = cardBin;
        return this;
    }

    public String getCardRef1() {
        return this.cardRef1;
    }

    public WibmoCard setCardRef1(String cardRef1) {
        this.cardRef1 = cardRef1;
        return this;
    }
}
