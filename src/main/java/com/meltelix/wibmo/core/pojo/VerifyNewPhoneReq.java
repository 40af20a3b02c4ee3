/*
 * Holds the state of a phone verification request as plain fields with getters and setters and no
 * other logic. The fields cover tokens, key material kept as strings, a verification type, a
 * second-SMS flag with its target number and body, and a start time.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class VerifyNewPhoneReq implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        private String tempLoginToken, deviceName;
        
        private String rsaPubKeyReference, rsaPubKey, aesKeyForRsa;
        
        /**
         * verificationType starts at 0 and secondSmsSent at false, so a fresh request reads as
         * type 0 with no second SMS sent until the setters change them.
         */
        private int verificationType = 0;
    	private boolean secondSmsSent = false; 
    	
    	/**
    	 * Stored as a raw long, with no unit or clock chosen here, and it stays 0 until
    	 * setStartTime is called.
    	 */
    	private long startTime;
    	
    	/**
    	 * These two strings are set independently of secondSmsSent, and nothing here checks that
    	 * they are filled when the flag is true.
    	 */
    	private String  phoneNubmerToSendFor2SMS, smsBodyFor2SMS;
    	
		

		public String getTempLoginToken() {
			return tempLoginToken;
		}

		public void setTempLoginToken(String tempLoginToken) {
			this.tempLoginToken = tempLoginToken;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}

		public String getRsaPubKeyReference() {
			return rsaPubKeyReference;
		}

		public void setRsaPubKeyReference(String rsaPubKeyReference) {
			this.rsaPubKeyReference = rsaPubKeyReference;
		}

		public String getRsaPubKey() {
			return rsaPubKey;
		}

		public void setRsaPubKey(String rsaPubKey) {
			this.rsaPubKey = rsaPubKey;
		}

		public String getAesKeyForRsa() {
			return aesKeyForRsa;
		}

		public void setAesKeyForRsa(String aesKeyForRsa) {
			this.aesKeyForRsa = aesKeyForRsa;
		}

		public int getVerificationType() {
			return verificationType;
		}

		public void setVerificationType(int verificationType) {
			this.verificationType = verificationType;
		}

		public boolean isSecondSmsSent() {
			return secondSmsSent;
		}

		public void setSecondSmsSent(boolean secondSmsSent) {
			this.secondSmsSent = secondSmsSent;
		}

		public long getStartTime() {
			return startTime;
		}

		public void setStartTime(long startTime) {
			this.startTime = startTime;
		}

		public String getPhoneNubmerToSendFor2SMS() {
			return phoneNubmerToSendFor2SMS;
		}

		public void setPhoneNubmerToSendFor2SMS(String phoneNubmerToSendFor2SMS) {
			this.phoneNubmerToSendFor2SMS = phoneNubmerToSendFor2SMS;
		}

		public String getSmsBodyFor2SMS() {
			return smsBodyFor2SMS;
		}

		public void setSmsBodyFor2SMS(String smsBodyFor2SMS) {
			this.smsBodyFor2SMS = smsBodyFor2SMS;
		}

		
        
}
