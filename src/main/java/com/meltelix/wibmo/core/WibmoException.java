/*
 * Checked exception with a public retryable flag and a braced toString.
 */
package com.meltelix.wibmo.core;

public class WibmoException extends Exception {
	/**
	 * Defaults to false because no constructor sets it.
	 */
	public boolean retryable;
	
	public WibmoException() {
		super();
	}

	public WibmoException(String detailMessage) {
		super(detailMessage);
	}
	
	@Override
	public String toString() {
		return ("{WibmoException(" + getMessage() + ")}");
	}
}
