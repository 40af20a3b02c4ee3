package com.meltelix.wibmo.wallet.sendmoney;

/**
 * Receives clicks on contact rows.
 */
interface ContactClickListener {
    /**
     * position is the number stored in the clicked row view's tag.
     */
    void onContactClick(int position);
}
