/*
 * Carries the values of one transfer request as plain strings, plus one flag for saving to
 * favourites. The strings cover destination group and fund identifiers with an alias name, a
 * source fund, the amount, recipient name and contact details, a description and a gift-or-cash
 * choice. Nothing is checked or converted here. Each getter returns exactly what its setter
 * stored, or null if it was never set.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class SendMoneyReqV2 implements Serializable {

    private static final String TAG = "wibmo.pojo.SendMoneyReqV2";

    private static final String charset = "utf-8";

    private String dfGpId;
    private String newSourceFund;
    private String destinationOfFundId;
    private String destinationOfFundAliasName;
    private String transactionDescription;
    private String alias;
    /**
     * Kept as text, so any number format or validation is left to the code that fills and reads
     * it.
     */
    private String amount;
    private String mobile;
    /**
     * Held as free text, and no allowed values are enforced here.
     */
    private String giftOrCash;

    /**
     * Defaults to false until setIsSaveToFav is called.
     */
    private boolean isSaveToFav;

    private String recName;
    private String email;

    /**
     * Stored and returned unchanged; no method here derives it from other fields.
     */
    private String resWibmoAcNum;

    public String getDfGpId() {
        return dfGpId;
    }

    public void setDfGpId(String dfGpId) {
        this.dfGpId = dfGpId;
    }

    public String getNewSourceFund() {
        return newSourceFund;
    }

    public void setNewSourceFund(String newSourceFund) {
        this.newSourceFund = newSourceFund;
    }

    public String getDestinationOfFundId() {
        return destinationOfFundId;
    }

    public void setDestinationOfFundId(String destinationOfFundId) {
        this.destinationOfFundId = destinationOfFundId;
    }

    public String getDestinationOfFundAliasName() {
        return destinationOfFundAliasName;
    }

    public void setDestinationOfFundAliasName(String destinationOfFundAliasName) {
        this.destinationOfFundAliasName = destinationOfFundAliasName;
    }

    public String getTransactionDescription() {
        return transactionDescription;
    }

    public void setTransactionDescription(String transactionDescription) {
        this.transactionDescription = transactionDescription;
    }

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

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getGiftOrCash() {
        return giftOrCash;
    }

    public void setGiftOrCash(String giftOrCash) {
        this.giftOrCash = giftOrCash;
    }

    public boolean isSaveToFav() {
        return isSaveToFav;
    }

    public void setIsSaveToFav(boolean isSaveToFav) {
        this.isSaveToFav = isSaveToFav;
    }

    public String getRecName() {
        return recName;
    }

    public void setRecName(String recName) {
        this.recName = recName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getResWibmoAcNum() {
        return resWibmoAcNum;
    }

    public void setResWibmoAcNum(String resWibmoAcNum) {
        this.resWibmoAcNum = resWibmoAcNum;
    }
}
