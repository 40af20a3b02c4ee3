/*
 * Events a card screen reports: a chosen card id, a refresh request, or no cards.
 */
package com.meltelix.wibmo.wallet.cards;

public interface CardActionListener {
    public void onCardSelected(String CardId);
    public void onRefresh();
    public void onNoCards();
}
