package com.meltelix.wibmo.core.android.util;

/**
 * What to do with an OTP SMS that IncomingSmsReceiver caught: the receiver sets the sender and the
 * text, then calls runAction.
 */
public abstract class SmsAction {
    private String phoneNumber;
    private String message;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public abstract void runAction();
}
