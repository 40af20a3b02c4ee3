package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class PaymentCardInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String pan;
    private String alias;
    private String nameOnCard;
    private String expMM;
    private String expYYYY;
    private String cvv;
    private boolean saveCard;
    private boolean favPaymentCard;
    private String paymentCardFavRefId;
    private boolean useWibmoCard;

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public String getExpMM() {
        return expMM;
    }

    public void setExpMM(String expMM) {
        this.expMM = expMM;
    }

    public String getExpYYYY() {
        return expYYYY;
    }

    public void setExpYYYY(String expYYYY) {
        this.expYYYY = expYYYY;
    }

    public String getCvv() {
        return cvv;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public boolean isSaveCard() {
        return saveCard;
    }

    public void setSaveCard(boolean saveCard) {
        this.saveCard = saveCard;
    }

    public boolean isFavPaymentCard() {
        return favPaymentCard;
    }

    public void setFavPaymentCard(boolean favPaymentCard) {
        this.favPaymentCard = favPaymentCard;
    }

    public String getPaymentCardFavRefId() {
        return paymentCardFavRefId;
    }

    public void setPaymentCardFavRefId(String paymentCardFavRefId) {
        this.paymentCardFavRefId = paymentCardFavRefId;
    }

    public boolean isUseWibmoCard() {
        return useWibmoCard;
    }

    public void setUseWibmoCard(boolean useWibmoCard) {
        this.useWibmoCard = useWibmoCard;
    }
}
