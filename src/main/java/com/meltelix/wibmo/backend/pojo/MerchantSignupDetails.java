/*
 * Holds the data gathered while a merchant signs up: store and business identity, contact number,
 * account and branch details, and the device, GPS and address objects it references. Most setters
 * return this so calls can be chained, but the setters for the account number, device data and GPS
 * return void and end a chain. Three string constants name parts of the signup; nothing in this
 * class reads them.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class MerchantSignupDetails implements Serializable {

	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	static final long serialVersionUID = 1L;
	public static String STORE_DETAILS="StoreDetails";
	public static String BANK_DETAILS="BankDetails";
	public static String CONFIRMATION_DETAILS="Confirmation";	
	private String storeName;
	/**
	 * A primitive int, so a business type that was never set reads as 0 and cannot be told apart
	 * from an explicit 0.
	 */
	private int businessType;
	private String regBusinessName;
	private String merchantName;	
	private String mobileNumber;
	private String wibmoAccountNumber;
	private String bankAccountNumber;
	private String branchCode;
	private SimAndDeviceData simAndDeviceData;
	private GpsInfo gpsInfo;
	/**
	 * Exposed through getMerchantAddressDetails and setMerchantAddressDetails, so mapping by field
	 * sees the name p2mInfo while mapping by accessor sees merchantAddressDetails.
	 */
	private MerchantAddressDetails p2mInfo;
	
	public String getStoreName() {
		return storeName;
	}
	public MerchantSignupDetails setStoreName(String storeName) {
		this.storeName = storeName;
		return this;
	}
	public int getBusinessType() {
		return businessType;
	}
	public MerchantSignupDetails setBusinessType(int businessType) {
		this.businessType = businessType;
		return this;
	}
	public String getRegBusinessName() {
		return regBusinessName;
	}
	public MerchantSignupDetails setRegBusinessName(String regBusinessName) {
		this.regBusinessName = regBusinessName;
		return this;
	}
	public String getMerchantName() {
		return merchantName;
	}
	public MerchantSignupDetails setMerchantName(String merchantName) {
		this.merchantName = merchantName;
		return this;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}
	public MerchantSignupDetails setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
		return this;
	}
	public String getWibmoAccountNumber() {
		return wibmoAccountNumber;
	}
	/**
	 * Returns void, unlike most setters here, so it cannot sit in the middle of a chained call.
	 */
	public void setWibmoAccountNumber(String wibmoAccountNumber) {
		this.wibmoAccountNumber = wibmoAccountNumber;
	}
	public String getBankAccountNumber() {
		return bankAccountNumber;
	}
	public MerchantSignupDetails setBankAccountNumber(String bankAccountNumber) {
		this.bankAccountNumber = bankAccountNumber;
		return this;
	}
	public String getBranchCode() {
		return branchCode;
	}
	public MerchantSignupDetails setBranchCode(String branchCode) {
		this.branchCode = branchCode;
		return this;
	}
	public SimAndDeviceData getSimAndDeviceData() {
		return simAndDeviceData;
	}
	public void setSimAndDeviceData(SimAndDeviceData simAndDeviceData) {
		this.simAndDeviceData = simAndDeviceData;
	}
	public GpsInfo getGpsInfo() {
		return gpsInfo;
	}
	public void setGpsInfo(GpsInfo gpsInfo) {
		this.gpsInfo = gpsInfo;
	}
	public MerchantAddressDetails getMerchantAddressDetails() {
		return p2mInfo;
	}
	public MerchantSignupDetails setMerchantAddressDetails(MerchantAddressDetails merchantAddressDetails) {
		this.p2mInfo = merchantAddressDetails;
		return this;
	}
	
}
