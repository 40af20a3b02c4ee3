/*
 * Adds a single int verification status, starting at 0, to the fields inherited from
 * WibmoResponse.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class VerificationResponse extends WibmoResponse implements Serializable {

   static final long serialVersionUID = 1L;

    private int verificationStatus;

    public int getVerificationStatus() {
        return verificationStatus;
    }

    public void setVerificationStatus(int verificationStatus) {
        this.verificationStatus = verificationStatus;
    }
}
