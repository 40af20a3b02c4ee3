package com.meltelix.wibmo.sdk.inapp.pojo;

import java.io.Serializable;

/** Carried in intents (Serializable) and sent as JSON. */
public class CardInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String cardnumber;
    private String cardId;
    private String expiryMM;
    private String expiryYYYY;
    private String nameOnCard;

    public String getCardnumber() {
        return cardnumber;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getExpiryMM() {
        return expiryMM;
    }

    public void setExpiryMM(String expiryMM) {
        this.expiryMM = expiryMM;
    }

    public String getExpiryYYYY() {
        return expiryYYYY;
    }

    public void setExpiryYYYY(String expiryYYYY) {
        this.expiryYYYY = expiryYYYY;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }
}
