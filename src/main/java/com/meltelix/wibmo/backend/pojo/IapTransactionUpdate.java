/*
 * Serializable bean carrying the fields of a transaction update: a timestamp, merchant
 * identifiers, an account number, guest access data, a comment, a login flag, a breadcrumb and a
 * status string. Each field is read and written through a plain getter and setter with no checks.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class IapTransactionUpdate implements Serializable {

    /**
     * Private, unlike the package-visible version fields in the other beans; Java serialization
     * still reads it.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primitive long, so it reads 0 until set; no clock value is filled in automatically.
     */
    private long timeInMilliSec;
    private String breadCrumb;
    private String guestAccessData;
    private String pcAccountNumber;
    private String merCountryCode;
    private String merId;
    private String comment;
    /**
     * Defaults to false, so an update built without calling setLoginDone reports no login.
     */
    private boolean loginDone;
    /**
     * Free-form String; no set of allowed status values is enforced.
     */
    private String wibmoTxnStatus;

    /**
     * @return the wibmoTxnStatus
     */
    public String getWibmoTxnStatus() {
        return wibmoTxnStatus;
    }

    /**
     * @param wibmoTxnStatus the wibmoTxnStatus to set
     */
    public void setWibmoTxnStatus(String wibmoTxnStatus) {
        this.wibmoTxnStatus = wibmoTxnStatus;
    }

    public long getTimeInMilliSec() {
        return timeInMilliSec;
    }

    public void setTimeInMilliSec(long timeInMilliSec) {
        this.timeInMilliSec = timeInMilliSec;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getMerId() {
        return merId;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public String getMerCountryCode() {
        return merCountryCode;
    }

    public void setMerCountryCode(String merCountryCode) {
        this.merCountryCode = merCountryCode;
    }

    public String getPcAccountNumber() {
        return pcAccountNumber;
    }

    public void setPcAccountNumber(String pcAccountNumber) {
        this.pcAccountNumber = pcAccountNumber;
    }

    public String getGuestAccessData() {
        return guestAccessData;
    }

    public void setGuestAccessData(String guestAccessData) {
        this.guestAccessData = guestAccessData;
    }

    /**
     * @return the loginDone
     */
    public boolean isLoginDone() {
        return loginDone;
    }

    /**
     * @param loginDone the loginDone to set
     */
    public void setLoginDone(boolean loginDone) {
        this.loginDone = loginDone;
    }

    public String getBreadCrumb() {
        return breadCrumb;
    }

    public void setBreadCrumb(String breadCrumb) {
        this.breadCrumb = breadCrumb;
    }



}
