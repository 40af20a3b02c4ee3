/*
 * Extends WibmoResponse with a card, its UserCardTxnLimit, its UserItpLimit and a host-down flag.
 * Each object field stays null until its setter is called.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class WibmoCardResponse extends WibmoResponse implements Serializable {

    static final long serialVersionUID = 1L;

    private WibmoCard wibmoCard;
    private UserCardTxnLimit cardTxnLimit;
    private UserItpLimit itpLimit;

    /**
     * Defaults to false, so isHostDown returns false unless setHostDown(true) has been called.
     */
    private boolean hostDown;

    public boolean isHostDown() {
        return hostDown;
    }

    public void setHostDown(boolean hostDown) {
        this.hostDown = hostDown;
    }

    public WibmoCard getWibmoCard() {
        return wibmoCard;
    }

    public void setWibmoCard(WibmoCard wibmoCard) {
        this.wibmoCard = wibmoCard;
    }

    public UserCardTxnLimit getCardTxnLimit() {
        return cardTxnLimit;
    }

    public void setCardTxnLimit(UserCardTxnLimit cardTxnLimit) {
        this.cardTxnLimit = cardTxnLimit;
    }

    public UserItpLimit getItpLimit() {
        return itpLimit;
    }

    public void setItpLimit(UserItpLimit itpLimit) {
        this.itpLimit = itpLimit;
    }

}
