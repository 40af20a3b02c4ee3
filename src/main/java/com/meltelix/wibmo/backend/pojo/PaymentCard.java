package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.core.pojo.*;

/** Server data, mapped by Gson. */
public class PaymentCard extends WibmoResponse implements Serializable {
    static final long serialVersionUID = 1L;

    private String addressId;
    private String aliasName;
    private String bin;
    private String cardAssociationId;
    private UserCardTxnLimit cardTxnLimit;
    private String cardType;
    private String cardnumber;
    private String expiryMM;
    private String expiryYYYY;
    private String id;
    private UserItpLimit itpLimit;
    private String nameOnCard;
    private int onUs;
    private boolean primary;

    public String getAddressId() {
        return addressId;
    }

    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getBin() {
        return bin;
    }

    public String getCardAssociationId() {
        return cardAssociationId;
    }

    public void setCardAssociationId(String cardAssociationId) {
        this.cardAssociationId = cardAssociationId;
    }

    public UserCardTxnLimit getCardTxnLimit() {
        return cardTxnLimit;
    }

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getCardnumber() {
        return cardnumber;
    }

    public void setCardnumber(String cardnumber) {
        this.cardnumber = cardnumber;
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

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public UserItpLimit getItpLimit() {
        return itpLimit;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }

    public int getOnUs() {
        return onUs;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }
}
