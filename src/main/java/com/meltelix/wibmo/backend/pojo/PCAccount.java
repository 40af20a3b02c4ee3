/*
 * Describes an account's balances and status: available and cash balances, each as a long plus a
 * preformatted string, last activity time, a KYC level, a host-down flag, and four currency
 * fields. Raw and formatted values go through separate setters, so nothing keeps a balance and its
 * display string in agreement.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import java.util.Date;

public class PCAccount implements Serializable {

	/**
	 * Set to 2 rather than 1 like the other classes here; instances serialized under a different
	 * value fail to deserialize with InvalidClassException.
	 */
	static final long serialVersionUID = 2L;
	private long availableBalance;
	private String availableBalanceFormatted;
	private long cashBalance;
	private String cashBalanceFormatted;
	private Date lastActivityTime;
	private int pcKycLevel;
	/**
	 * A false default means an object that never had this set reports the host as up.
	 */
	private boolean hostDown;
	
	/**
	 * currencyCode, currencyAlfCode, currencyUnicode and currencyHtmlCode are parallel forms of
	 * one currency, each set separately, so updating one leaves the others unchanged.
	 */
	private String currencyCode;
	private String currencyAlfCode;
	private String currencyUnicode;
	private String currencyHtmlCode;

	public long getAvailableBalance() {
		return availableBalance;
	}

	public void setAvailableBalance(long availableBalance) {
		this.availableBalance = availableBalance;
	}

	public String getAvailableBalanceFormatted() {
		return availableBalanceFormatted;
	}

	public void setAvailableBalanceFormatted(String availableBalanceFormatted) {
		this.availableBalanceFormatted = availableBalanceFormatted;
	}

	public long getCashBalance() {
		return cashBalance;
	}

	public void setCashBalance(long cashBalance) {
		this.cashBalance = cashBalance;
	}

	public String getCashBalanceFormatted() {
		return cashBalanceFormatted;
	}

	public void setCashBalanceFormatted(String cashBalanceFormatted) {
		this.cashBalanceFormatted = cashBalanceFormatted;
	}

	public Date getLastActivityTime() {
		return lastActivityTime;
	}

	public void setLastActivityTime(Date lastActivityTime) {
		this.lastActivityTime = lastActivityTime;
	}

	public int getPcKycLevel() {
		return pcKycLevel;
	}

	public void setPcKycLevel(int pcKycLevel) {
		this.pcKycLevel = pcKycLevel;
	}

	public boolean isHostDown() {
		return hostDown;
	}

	public void setHostDown(boolean hostDown) {
		this.hostDown = hostDown;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getCurrencyAlfCode() {
		return currencyAlfCode;
	}

	public void setCurrencyAlfCode(String currencyAlfCode) {
		this.currencyAlfCode = currencyAlfCode;
	}

	public String getCurrencyUnicode() {
		return currencyUnicode;
	}

	public void setCurrencyUnicode(String currencyUnicode) {
		this.currencyUnicode = currencyUnicode;
	}

	public String getCurrencyHtmlCode() {
		return currencyHtmlCode;
	}

	public void setCurrencyHtmlCode(String currencyHtmlCode) {
		this.currencyHtmlCode = currencyHtmlCode;
	}
	
}
