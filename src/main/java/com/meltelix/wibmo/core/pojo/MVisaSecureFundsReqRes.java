/*
 * Carries the state of one payment flow in a single serializable object: the init request, the
 * init response, the final response, the CardNetworkQRData, and result and transaction details
 * kept as plain fields. It has no constructor or logic, so every field starts null or zero until a
 * setter fills it.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;
import com.meltelix.wibmo.wallet.mvisa.CardNetworkQRData;

import java.io.Serializable;

/**
 * Request response holder for transactions
 */

public class MVisaSecureFundsReqRes implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Java serialization of this holder succeeds only if the objects stored in these four fields
	 * are serializable as well.
	 */
	private WPayInitRequest wpayInitRequest;
	private WPayInitResponse wpayInitResponse;
	private WPayResponse wpayResponse;
	private CardNetworkQRData mvisaQRData;
	/**
	 * Status, code and description are independent strings, and nothing here checks that they
	 * agree with wpayResponse.
	 */
	private String status;
	private String resCode;
	private String resDesc;
	private String merchantTxnId;
	/**
	 * The numeric amount and its formatted text are set separately, so updating one leaves the
	 * other unchanged.
	 */
	private long txnAmount;
	private String txnDesc;
	private String txnAmountFormatted;
	private String merchantName;
	private String pcIapTxnId;
	/**
	 * The time is kept as text, and no format is enforced here.
	 */
	private String txnTime;

	public WPayInitRequest getWPayInitRequest() {
		return wpayInitRequest;
	}
	public void setWPayInitRequest(WPayInitRequest wpayInitRequest) {
		this.wpayInitRequest = wpayInitRequest;
	}
	public WPayInitResponse getWPayInitResponse() {
		return wpayInitResponse;
	}
	public void setWPayInitResponse(WPayInitResponse wpayInitResponse) {
		this.wpayInitResponse = wpayInitResponse;
	}
	public WPayResponse getWPayResponse() {
		return wpayResponse;
	}
	public void setWPayResponse(WPayResponse wpayResponse) {
		this.wpayResponse = wpayResponse;
	}
	public CardNetworkQRData getMvisaQRData() {
		return mvisaQRData;
	}
	public void setMvisaQRData(CardNetworkQRData mvisaQRData) {
		this.mvisaQRData = mvisaQRData;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getResCode() {
		return resCode;
	}
	public void setResCode(String resCode) {
		this.resCode = resCode;
	}
	public String getResDesc() {
		return resDesc;
	}
	public void setResDesc(String resDesc) {
		this.resDesc = resDesc;
	}
	public String getMerchantTxnId() {
		return merchantTxnId;
	}
	public void setMerchantTxnId(String merchantTxnId) {
		this.merchantTxnId = merchantTxnId;
	}
	public long getTxnAmount() {
		return txnAmount;
	}
	public void setTxnAmount(long txnAmount) {
		this.txnAmount = txnAmount;
	}
	public String getTxnDesc() {
		return txnDesc;
	}
	public void setTxnDesc(String txnDesc) {
		this.txnDesc = txnDesc;
	}
	public String getTxnAmountFormatted() {
		return txnAmountFormatted;
	}
	public void setTxnAmountFormatted(String txnAmountFormatted) {
		this.txnAmountFormatted = txnAmountFormatted;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public String getPcIapTxnId() {
		return pcIapTxnId;
	}
	public void setPcIapTxnId(String pcIapTxnId) {
		this.pcIapTxnId = pcIapTxnId;
	}
	public String getTxnTime() {
		return txnTime;
	}
	public void setTxnTime(String txnTime) {
		this.txnTime = txnTime;
	}

}
