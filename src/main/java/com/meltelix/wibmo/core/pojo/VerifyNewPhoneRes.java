/*
 * Carries two boolean results of a phone verification, smsReached and status, and both are false
 * until set.
 */
package com.meltelix.wibmo.core.pojo;

public class VerifyNewPhoneRes {
        
        private static final long serialVersionUID = 1L;

        private boolean smsReached, status;

		public boolean isSmsReached() {
			return smsReached;
		}

		public void setSmsReached(boolean smsReached) {
			this.smsReached = smsReached;
		}

		public boolean isStatus() {
			return status;
		}

		public void setStatus(boolean status) {
			this.status = status;
		}
        
}
