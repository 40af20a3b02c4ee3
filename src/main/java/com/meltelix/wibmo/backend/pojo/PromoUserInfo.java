/*
 * Holds a Wibmo account number and a customer mobile number for promo requests, with plain getters
 * and setters and no checks.
 */
package com.meltelix.wibmo.backend.pojo;

public class PromoUserInfo {

	static final long serialVersionUID = 1L;
	
	private String wibmoAcNumber;
	private String customerMobileNo;
	public String getWibmoAcNumber() {
		return wibmoAcNumber;
	}
	public void setWibmoAcNumber(String wibmoAcNumber) {
		this.wibmoAcNumber = wibmoAcNumber;
	}
	public String getCustomerMobileNo() {
		return customerMobileNo;
	}
	public void setCustomerMobileNo(String customerMobileNo) {
		this.customerMobileNo = customerMobileNo;
	}
	
}
