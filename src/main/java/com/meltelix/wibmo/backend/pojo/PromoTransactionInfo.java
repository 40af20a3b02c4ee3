/*
 * Describes one transaction for promo handling: Wibmo, PG and merchant transaction ids, a service
 * id, a long amount with its currency code and date, and a card hash and bin. Each field is a
 * plain get and set pair with no checks.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import java.util.Date;

public class PromoTransactionInfo implements Serializable {

	static final long serialVersionUID = 1L;
	
	/**
	 * Three separate ids for the same transaction sit side by side; nothing here links or checks
	 * them against each other.
	 */
	private String wibmoTransactionId;
	private String pgTransactionId;
	private String merTransactionId;
	private String serviceId;

	private long	amount;
	private String	currencyCode;
	/**
	 * The getter returns the stored Date itself, so mutating it changes this object.
	 */
	private Date	date;

	private String	cardHash;
	private String	bin;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCardHash() {
		return cardHash;
	}

	public void setCardHash(String cardHash) {
		this.cardHash = cardHash;
	}

	public String getBin() {
		return bin;
	}

	public void setBin(String bin) {
		this.bin = bin;
	}

	public String getWibmoTransactionId() {
		return wibmoTransactionId;
	}

	public void setWibmoTransactionId(String wibmoTransactionId) {
		this.wibmoTransactionId = wibmoTransactionId;
	}

	public String getMerTransactionId() {
		return merTransactionId;
	}

	public void setMerTransactionId(String merTransactionId) {
		this.merTransactionId = merTransactionId;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getPgTransactionId() {
		return pgTransactionId;
	}

	public void setPgTransactionId(String pgTransactionId) {
		this.pgTransactionId = pgTransactionId;
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}
	
	
}
