/*
 * Checked exception with an optional detail message and no state beyond Exception.
 */
package com.meltelix.wibmo.core;

public class WibmoAuthExpiredException extends Exception {

	public WibmoAuthExpiredException() {
		super();
	}

	public WibmoAuthExpiredException(String detailMessage) {
		super(detailMessage);
	}

}
