package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

/**
 * Status of a bank transfer. When unset, every flag reads false and enquiryDelayTime reads 0.
 */
public class BankTransferTxnStatus implements Serializable{

    static final long serialVersionUID = 1;
    private boolean walletDebited;
    private boolean processingComplete;
    private boolean walletReverseInitiated;
    /**
     * The misspelling is part of the accessor names. Renaming the field also changes the key that
     * a field-based serializer such as Gson reads and writes.
     */
    private boolean benificiaryCredited;
    private String message;
    /**
     * Nothing here ties this flag to enquiryDelayTime, so a caller can see a non-zero delay while
     * the flag is false.
     */
    private boolean enquiryRequired;
    /**
     * Stored and returned unchanged, with no unit conversion or range check.
     */
    private long enquiryDelayTime;

    /**
     * @return the walletDebited
     */
    public boolean isWalletDebited() {
        return walletDebited;
    }
    /**
     * @param walletDebited the walletDebited to set
     */
    public void setWalletDebited(boolean walletDebited) {
        this.walletDebited = walletDebited;
    }
    /**
     * @return the walletReverseInitiated
     */
    public boolean isWalletReverseInitiated() {
        return walletReverseInitiated;
    }
    /**
     * @param walletReverseInitiated the walletReverseInitiated to set
     */
    public void setWalletReverseInitiated(boolean walletReverseInitiated) {
        this.walletReverseInitiated = walletReverseInitiated;
    }
    /**
     * @return the processingComplete
     */
    public boolean isProcessingComplete() {
        return processingComplete;
    }
    /**
     * @param processingComplete the processingComplete to set
     */
    public void setProcessingComplete(boolean processingComplete) {
        this.processingComplete = processingComplete;
    }
    /**
     * @return the benificiaryCredited
     */
    public boolean isBenificiaryCredited() {
        return benificiaryCredited;
    }
    /**
     * @param benificiaryCredited the benificiaryCredited to set
     */
    public void setBenificiaryCredited(boolean benificiaryCredited) {
        this.benificiaryCredited = benificiaryCredited;
    }
    /**
     * @return the message
     */
    public String getMessage() {
        return message;
    }
    /**
     * @param message the message to set
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * @return the enquiryRequired
     */
    public boolean isEnquiryRequired() {
        return enquiryRequired;
    }
    /**
     * @param enquiryRequired the enquiryRequired to set
     */
    public void setEnquiryRequired(boolean enquiryRequired) {
        this.enquiryRequired = enquiryRequired;
    }
    /**
     * @return the enquiryDelayTime
     */
    public long getEnquiryDelayTime() {
        return enquiryDelayTime;
    }
    /**
     * @param enquiryDelayTime the enquiryDelayTime to set
     */
    public void setEnquiryDelayTime(long enquiryDelayTime) {
        this.enquiryDelayTime = enquiryDelayTime;
    }

}
