package com.meltelix.wibmo.setting.merchant;

import com.meltelix.wibmo.backend.pojo.MerchantSignupDetails;

/**
 * Notified by the merchant signup screens to move to another signup step.
 */
public interface SignupStepListener {

    /**
     * step is one of the MerchantSignupDetails step constants, and signupDetails may be null.
     */
    void showStep(String step, MerchantSignupDetails signupDetails);
}
