/*
 * Plain holder for card number, expiry, CVV2 and a status code.
 */
package com.meltelix.wibmo.core;

public final class Credentials {
	
	public String cardNumber;
	public String expiryMonth;
	public String expiryYear;
	public String cvv2;
	public int status;
	
	String cardAssociationId;
}
