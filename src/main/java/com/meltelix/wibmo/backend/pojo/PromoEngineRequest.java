/*
 * Bundles the fields of a promo request: merchant id, promo code, promo transaction id and
 * approval code, three spare ext strings, and nested PromoUserInfo and PromoTransactionInfo
 * objects. The nested objects are held by reference, so changes made to them after they are set
 * show up in this request.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class PromoEngineRequest implements Serializable {

	static final long serialVersionUID = 1L;	
	private String merchantId;
	private String promoCode;
	private String promoTransactionId;
	private String promoApprovalCode;

	/**
	 * Three untyped extension slots; nothing here gives them a meaning or checks them.
	 */
	private String ext1;
	private String ext2;
	private String ext3;
	
	/**
	 * Null until set, so callers of getUserInfo or getTransactionInfo must handle null before
	 * reaching into the nested fields.
	 */
	private PromoUserInfo userInfo;
	private PromoTransactionInfo transactionInfo;

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public String getPromoTransactionId() {
		return promoTransactionId;
	}

	public void setPromoTransactionId(String promoTransactionId) {
		this.promoTransactionId = promoTransactionId;
	}

	public String getPromoApprovalCode() {
		return promoApprovalCode;
	}

	public void setPromoApprovalCode(String promoApprovalCode) {
		this.promoApprovalCode = promoApprovalCode;
	}

	public String getExt1() {
		return ext1;
	}

	public void setExt1(String ext1) {
		this.ext1 = ext1;
	}

	public String getExt2() {
		return ext2;
	}

	public void setExt2(String ext2) {
		this.ext2 = ext2;
	}

	public String getExt3() {
		return ext3;
	}

	public void setExt3(String ext3) {
		this.ext3 = ext3;
	}

	public PromoUserInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(PromoUserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public PromoTransactionInfo getTransactionInfo() {
		return transactionInfo;
	}

	public void setTransactionInfo(PromoTransactionInfo transactionInfo) {
		this.transactionInfo = transactionInfo;
	}
	
}
