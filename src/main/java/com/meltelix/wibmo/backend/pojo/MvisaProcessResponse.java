/*
 * Extends WibmoResponse with the outcome of a transaction: merchant id, merchant and Wibmo
 * transaction ids, merchant name, description, amount and time. The amount is held twice, as a
 * long and as a preformatted string, and the two are set separately with nothing keeping them in
 * step.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import java.util.Date;

public class MvisaProcessResponse extends WibmoResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private String merchantId;
	private String merchantTxnId;
	private String merchantName;	
	
	private String wibmoTxnId;
	private String txnDesc;
	
	/**
	 * A long, so the amount has no fractional part; any scaling is applied by whoever fills it,
	 * and txnAmountFormatted is not derived from it.
	 */
	private long txnAmount;
	private String txnAmountFormatted;	

	/**
	 * The getter and setter pass the Date object itself, so changing a returned Date also changes
	 * this response.
	 */
	private Date txnTime;

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantTxnId() {
		return merchantTxnId;
	}

	public void setMerchantTxnId(String merchantTxnId) {
		this.merchantTxnId = merchantTxnId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getWibmoTxnId() {
		return wibmoTxnId;
	}

	public void setWibmoTxnId(String wibmoTxnId) {
		this.wibmoTxnId = wibmoTxnId;
	}

	public String getTxnDesc() {
		return txnDesc;
	}

	public void setTxnDesc(String txnDesc) {
		this.txnDesc = txnDesc;
	}

	public long getTxnAmount() {
		return txnAmount;
	}

	public void setTxnAmount(long txnAmount) {
		this.txnAmount = txnAmount;
	}

	public String getTxnAmountFormatted() {
		return txnAmountFormatted;
	}

	public void setTxnAmountFormatted(String txnAmountFormatted) {
		this.txnAmountFormatted = txnAmountFormatted;
	}

	public Date getTxnTime() {
		return txnTime;
	}

	public void setTxnTime(Date txnTime) {
		this.txnTime = txnTime;
	}	

}
