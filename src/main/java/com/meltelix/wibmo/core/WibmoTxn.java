/*
 * Serializable record of one transaction: identifiers, card and wallet data, amount and fee,
 * status, parties, balances and GPS position. Callers fill it field by field after the no-argument
 * constructor.
 */
package com.meltelix.wibmo.core;

import java.io.Serializable;
import java.util.Date;

public class WibmoTxn implements Serializable {
	/**
	 * A fixed version id. If it is changed, objects serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	public String merchantId;
	public String orderId;
	public String transactionId;
	public String reference;

	/**
	 * Package-private, unlike most fields, so only code in this package can set it.
	 */
	String channel;
	public String cardNumber;
	public String cardType;
	public String bankCode;
	public String walletId;
	
	/**
	 * Amounts are doubles, so decimal values such as 0.1 are held inexactly.
	 */
	public double amount;
	public double fee;
	public String currency;
	public String description;
	
	public String remarks;
	
	public String status;
	/**
	 * Starts as 'u', so an unset status differs from any assigned code.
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

	public String narration;
	public String referenceNumber;
	public String tags;
	/** W (wallet) unless the server says otherwise. */
	public String category;
	/** O (out), I (in) or R (reversal). */
	public String flow;
	/** d, w or r. */
	public char txnType;
	public String reversal;
	public String sfImplId;
	public String dfImplId;
	public String eventId;
	public String senderAccessString;
	public String recipientAccessString;
	public String senderName;
	public String recipientName;
	public String availableBalance;
	public String cashLimit;
	public Date gpsDate;
	/**
	 * Defaults to 0.0 when no position is assigned, the same as an unset double.
	 */
	public double gpsLat;
	public double gpsLon;
	public String counterpartyAccount;
	public String counterpartyPicKey;
		
	
	public WibmoTxn() { }
}
