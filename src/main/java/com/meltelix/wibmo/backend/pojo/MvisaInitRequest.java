/*
 * Holds a raw QR code string alongside merchant details, id and tag pairs, an IFSC-and-account
 * string, transaction description, currency, tip and fee settings, amounts, QR type and version,
 * and a DeviceInfo object. Each field has a plain getter and setter with no validation or
 * derivation, so tip and fee values are stored as given and never computed from one another.
 */
package com.meltelix.wibmo.backend.pojo;

import com.meltelix.wibmo.sdk.inapp.pojo.DeviceInfo;

import java.io.Serializable;

public class MvisaInitRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept alongside the separate merchant fields; nothing here checks that those fields agree
	 * with the code.
	 */
	private String qrCode;

	private String merchantCategoryCode;
	private String merchantCityName;
	private String merchantCountryCode;
	
	private String merchantId;
	
	private String merchantName;
	private String merchantPostalCode;
	
	/**
	 * Each id is paired with its tag field below; id and tag are set independently, so changing
	 * one leaves the other as it was.
	 */
	private String primaryId;
	private String secondaryId;
	
	private String primaryIdTag;
	private String secondaryIdTag;
	
	/**
	 * One string carrying both the IFSC and the account number; how the two parts are joined is up
	 * to the caller.
	 */
	private String ifscAndAccountNumber;
	
	private String transactionDesc;
	private String transactionCurrencyCode;
	/**
	 * Stored as a String; the amount and percentage fields below are separate doubles that this
	 * class never derives from this indicator.
	 */
	private String tipAndFeeIndicator;
	/**
	 * Amounts here are doubles, while MvisaProcessResponse holds a long amount, so moving a value
	 * between them needs an explicit cast or rounding step. Unset amounts read as 0.0.
	 */
	private double tipCalculatedAmount;
	private double transactionAmount;
	private double convenienceFeeAmount;
	/**
	 * Held independently of convenienceFeeAmount: a 2.0 percentage on a 500.0 transaction is not
	 * turned into 10.0 here, so the caller sets both.
	 */
	private double convenienceFeePercentage;
	
	/**
	 * Comes from the SDK in-app package; Java-serializing this request with a non-null deviceInfo
	 * relies on DeviceInfo being Serializable.
	 */
	private DeviceInfo deviceInfo;	

	/**
	 * QR type and version are free strings; no values are checked here.
	 */
	private String qrType;
	private String qrVersion;

	public String getQrCode() {
		return qrCode;
	}

	public void setQrCode(String qrCode) {
		this.qrCode = qrCode;
	}

	public String getMerchantCategoryCode() {
		return merchantCategoryCode;
	}

	public void setMerchantCategoryCode(String merchantCategoryCode) {
		this.merchantCategoryCode = merchantCategoryCode;
	}

	public String getMerchantCityName() {
		return merchantCityName;
	}

	public void setMerchantCityName(String merchantCityName) {
		this.merchantCityName = merchantCityName;
	}

	public String getMerchantCountryCode() {
		return merchantCountryCode;
	}

	public void setMerchantCountryCode(String merchantCountryCode) {
		this.merchantCountryCode = merchantCountryCode;
	}

	public String getMerchantId() {
		return merchantId;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public String getMerchantName() {
		return merchantName;
	}

	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}

	public String getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(String primaryId) {
		this.primaryId = primaryId;
	}

	public String getSecondaryId() {
		return secondaryId;
	}

	public void setSecondaryId(String secondaryId) {
		this.secondaryId = secondaryId;
	}

	public String getTransactionDesc() {
		return transactionDesc;
	}

	public void setTransactionDesc(String transactionDesc) {
		this.transactionDesc = transactionDesc;
	}

	public String getTransactionCurrencyCode() {
		return transactionCurrencyCode;
	}

	public void setTransactionCurrencyCode(String transactionCurrencyCode) {
		this.transactionCurrencyCode = transactionCurrencyCode;
	}

	public String getTipAndFeeIndicator() {
		return tipAndFeeIndicator;
	}

	public void setTipAndFeeIndicator(String tipAndFeeIndicator) {
		this.tipAndFeeIndicator = tipAndFeeIndicator;
	}

	public double getTipCalculatedAmount() {
		return tipCalculatedAmount;
	}

	public void setTipCalculatedAmount(double tipCalculatedAmount) {
		this.tipCalculatedAmount = tipCalculatedAmount;
	}

	public double getTransactionAmount() {
		return transactionAmount;
	}

	public void setTransactionAmount(double transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	public double getConvenienceFeeAmount() {
		return convenienceFeeAmount;
	}

	public void setConvenienceFeeAmount(double convenienceFeeAmount) {
		this.convenienceFeeAmount = convenienceFeeAmount;
	}

	public double getConvenienceFeePercentage() {
		return convenienceFeePercentage;
	}

	public void setConvenienceFeePercentage(double convenienceFeePercentage) {
		this.convenienceFeePercentage = convenienceFeePercentage;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public String getQrType() {
		return qrType;
	}

	public void setQrType(String qrType) {
		this.qrType = qrType;
	}

	public String getQrVersion() {
		return qrVersion;
	}

	public void setQrVersion(String qrVersion) {
		this.qrVersion = qrVersion;
	}

	public String getPrimaryIdTag() {
		return primaryIdTag;
	}

	public void setPrimaryIdTag(String primaryIdTag) {
		this.primaryIdTag = primaryIdTag;
	}

	public String getSecondaryIdTag() {
		return secondaryIdTag;
	}

	public void setSecondaryIdTag(String secondaryIdTag) {
		this.secondaryIdTag = secondaryIdTag;
	}

	public String getIfscAndAccountNumber() {
		return ifscAndAccountNumber;
	}

	public void setIfscAndAccountNumber(String ifscAndAccountNumber) {
		this.ifscAndAccountNumber = ifscAndAccountNumber;
	}

	public String getMerchantPostalCode() {
		return merchantPostalCode;
	}

	public void setMerchantPostalCode(String merchantPostalCode) {
		this.merchantPostalCode = merchantPostalCode;
	}
	
	
}
