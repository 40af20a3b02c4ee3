package com.meltelix.wibmo.core;

import java.io.Serializable;
import java.util.Date;

public class WibmoTxn implements Serializable {
	/**
	 * Fixed serial version, so incompatible field changes must also change this.
	 */
	private static final long serialVersionUID = 1L;
	
	public String merchantId;
	public String orderId;
	public String transactionId;
	public String reference;

	/**
	 * Package-private, unlike the other fields.
	 */
	String channel;
	public String cardNumber;
	public String cardType;
	public String bankCode;
	public String walletId;
	
	public double amount;
	public double fee;
	public String currency;
	public String description;
	
	public String remarks;
	
	public String status;
	/**
	 * Stays 'u' until a status code is set.
	 */
	public char statusCode = 'u'; // unknown = 'u'
	public String gateway;
	
	public String receipt;
	public Date date;
	
	public String note;
	
	public String callbackUrl;
	
	public String customerName;
	public String phone;
	public String email;
	
	public String authCode;
	
	public String provider;
		
	
	public WibmoTxn() { }
}
