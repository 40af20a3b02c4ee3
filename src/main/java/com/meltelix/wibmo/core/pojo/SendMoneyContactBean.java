/*
 * Holds a contact's name with collections of its email addresses and phone numbers. The setters
 * store the given collections themselves, not copies, so later changes to them show through the
 * getters, and null stays null.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import java.util.Collection;

public class SendMoneyContactBean implements Serializable {

    private static final String TAG = "pojo.SendMoneyContactBean";

    private String name;
    private Collection<String> emailId;
    private Collection<String> phoneNo;

    public Collection<String> getEmailId() {
        return emailId;
    }

    public void setEmailId(Collection<String> emailId) {
        this.emailId = emailId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Collection<String> getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(Collection<String> phoneNo) {
        this.phoneNo = phoneNo;
    }


}
