package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;
import com.meltelix.wibmo.backend.pojo.*;

/** Server data, mapped by Gson. */
public class LoadMoneyReqV2 implements Serializable {
    static final long serialVersionUID = 1L;

    private String alias;
    private String amount;
    private String chName;
    private String cvv2;
    private String expiry;
    private String pan;
    private boolean isSaveToFav;

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getChName() {
        return chName;
    }

    public void setChName(String chName) {
        this.chName = chName;
    }

    public String getCvv2() {
        return cvv2;
    }

    public void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public boolean getIsSaveToFav() {
        return isSaveToFav;
    }

    public void setIsSaveToFav(boolean isSaveToFav) {
        this.isSaveToFav = isSaveToFav;
    }
}
