/*
 * Carries the values of a new-device verification request: a temporary login token, a device
 * verification token, a device name, and a trust flag that is false until set. It has only getters
 * and setters.
 */
package com.meltelix.wibmo.core.pojo;

public class VerifyNewDeviceReq {
        
        private static final long serialVersionUID = 1L;
        
        private String tempLoginToken, deviceVerificationToken, deviceName;
        
        private boolean trustDevice;

		public String getTempLoginToken() {
			return tempLoginToken;
		}

		public void setTempLoginToken(String tempLoginToken) {
			this.tempLoginToken = tempLoginToken;
		}

		public String getDeviceVerificationToken() {
			return deviceVerificationToken;
		}

		public void setDeviceVerificationToken(String deviceVerificationToken) {
			this.deviceVerificationToken = deviceVerificationToken;
		}

		public boolean isTrustDevice() {
			return trustDevice;
		}

		public void setTrustDevice(boolean trustDevice) {
			this.trustDevice = trustDevice;
		}

		public String getDeviceName() {
			return deviceName;
		}

		public void setDeviceName(String deviceName) {
			this.deviceName = deviceName;
		}
        
}
