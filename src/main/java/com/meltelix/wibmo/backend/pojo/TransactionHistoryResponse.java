/*
 * Serializable wrapper holding a history array and a hostDown flag. The flag defaults to false and
 * the array to null, so an unset response reads as host up with a null array.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class TransactionHistoryResponse implements Serializable {
	
    static final long serialVersionUID = 1L;
    
    private boolean hostDown;
    
    private TransactionHistory[] transactionHistory;

	public boolean isHostDown() {
		return hostDown;
	}

	public void setHostDown(boolean hostDown) {
		this.hostDown = hostDown;
	}

	public TransactionHistory[] getTransactionHistory() {
		return transactionHistory;
	}

	public void setTransactionHistory(TransactionHistory[] transactionHistory) {
		this.transactionHistory = transactionHistory;
	}
	
	
}
