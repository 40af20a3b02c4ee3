/*
 * Serializable record of one transaction as shown in a history list. It holds the date, texts,
 * ids, status and category, plus withdrawal, deposit, balance and cash-limit amounts, each paired
 * with a preformatted string, along with GPS fix data and sender and recipient details. Every
 * setter returns this, so a record can be built in one chained expression, for example new
 * TransactionHistory().setDate(d).setNarration(n). The class does no conversion or checking:
 * numeric amounts and their formatted strings are set independently, and the caller keeps them in
 * step.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import java.util.Date;

public class TransactionHistory implements Serializable {
    
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    static final long serialVersionUID = 1L;
    
    /**
     * Date is mutable and stored by reference, so changing the Date object after setDate also
     * changes this record; the same holds for gpsDate.
     */
    private Date date;
    private String narration ;
    private String referenceNumber ;
    private String currencyUnicode;
    private String currencyHtmlCode;
    private String transactionId;
    private String transactionTags;
    private String transactionDesc;
    /**
     * Status is an int code with no constants here; unset it reads as 0.
     */
    private int transactionStatus;
    private String transactionFlow;
    private String transactionCategory;
    /**
     * Unset, this reads as false, so a record counts as not a reversal unless a caller sets it.
     */
    private boolean reversal;
    /**
     * Amounts are longs with no unit stated here. Each has a separate formatted string, and
     * nothing recomputes one from the other, so setting only one leaves them disagreeing.
     */
    private long withdrawalAmount ;
    private String withdrawalAmountFormatted;
    private long depositAmount;
    private String depositAmountFormatted;
    private long availableBalance ;
    private String availableBalanceFormatted;
    /**
     * GPS fields are primitives that default to 0.0, so an unset fix reads as latitude 0,
     * longitude 0 rather than as absent; gpsDate stays null until set.
     */
    private double gpsAccuracy;
    private Date gpsDate ;
    private double gpsLat;
    private double gpsLon;
    private long cashLimitAmount ;
    private String cashLimitAmountFormatted;
    private String dfImplId ;
    private String eventId;
    private String programID;
    private String sfImplId;
    
    private String senderName;
        
    private String senderAccessString;

    private String senderAccountNumber;

    private String senderPicKey;
    
    private String recipientName;
    
    private String recipientAccessString;

    private String recipientAccountNumber;

    private String recipientPicKey;
    
    private String transactionType;

    
  public Date getDate ()
  {
    return date;
  }

  /**
   * Like every setter in this class, it assigns and then returns the same instance, not a copy,
   * which is what makes chaining work.
   */
  public TransactionHistory setDate (Date date)
  {
    this.date = date;
    return this;
  }

  public String getNarration ()
  {
    return narration;
  }

  public TransactionHistory setNarration (String narration)
  {
    this.narration = narration;
    return this;
  }

  public String getReferenceNumber ()
  {
    return referenceNumber;
  }

  public TransactionHistory setReferenceNumber (String referenceNumber)
  {
    this.referenceNumber = referenceNumber;
    return this;
  }

  public String getCurrencyUnicode ()
  {
    return currencyUnicode;
  }

  public TransactionHistory setCurrencyUnicode (String currencyUnicode)
  {
    this.currencyUnicode = currencyUnicode;
    return this;
  }

  public String getCurrencyHtmlCode ()
  {
    return currencyHtmlCode;
  }

  public TransactionHistory setCurrencyHtmlCode (String currencyHtmlCode)
  {
    this.currencyHtmlCode = currencyHtmlCode;
    return this;
  }

  public String getTransactionId ()
  {
    return transactionId;
  }

  public TransactionHistory setTransactionId (String transactionId)
  {
    this.transactionId = transactionId;
    return this;
  }

  public String getTransactionTags ()
  {
    return transactionTags;
  }

  public TransactionHistory setTransactionTags (String transactionTags)
  {
    this.transactionTags = transactionTags;
    return this;
  }

  public String getTransactionDesc ()
  {
    return transactionDesc;
  }

  public TransactionHistory setTransactionDesc (String transactionDesc)
  {
    this.transactionDesc = transactionDesc;
    return this;
  }

  public int getTransactionStatus ()
  {
    return transactionStatus;
  }

  public TransactionHistory setTransactionStatus (int transactionStatus)
  {
    this.transactionStatus = transactionStatus;
    return this;
  }

  public String getTransactionFlow ()
  {
    return transactionFlow;
  }

  public TransactionHistory setTransactionFlow (String transactionFlow)
  {
    this.transactionFlow = transactionFlow;
    return this;
  }

  public String getTransactionCategory ()
  {
    return transactionCategory;
  }

  public TransactionHistory setTransactionCategory (String transactionCategory)
  {
    this.transactionCategory = transactionCategory;
    return this;
  }

  /**
   * Named with get rather than is; there is no isReversal method.
   */
  public boolean getReversal ()
  {
    return reversal;
  }

  public TransactionHistory setReversal (boolean reversal)
  {
    this.reversal = reversal;
    return this;
  }

  public long getWithdrawalAmount ()
  {
    return withdrawalAmount;
  }

  /**
   * Takes the raw amount only and leaves withdrawalAmountFormatted untouched. A record given
   * amount 500 after an earlier formatted string keeps both until setWithdrawalAmountStr is also
   * called.
   */
  public TransactionHistory setWithdrawalAmount (long withdrawalAmount)
  {
    this. withdrawalAmount = withdrawalAmount;
    return this;
  }

  public String getWithdrawalAmountFormatted ()
  {
    return withdrawalAmountFormatted;
  }

  /**
   * Named with Str but writes withdrawalAmountFormatted, the field read by
   * getWithdrawalAmountFormatted; there is no setWithdrawalAmountFormatted method. The deposit,
   * balance and cash-limit setters follow the same pattern.
   */
  public TransactionHistory setWithdrawalAmountStr (
      String withdrawalAmountFormatted)
  {
    this.withdrawalAmountFormatted = withdrawalAmountFormatted;
    return this;
  }

  public long getDepositAmount ()
  {
    return depositAmount;
  }

  public TransactionHistory setDepositAmount (long depositAmount)
  {
    this.depositAmount = depositAmount;
    return this;
  }

  public String getDepositAmountFormatted ()
  {
    return depositAmountFormatted;
  }

  public TransactionHistory setDepositAmountStr (String depositAmountFormatted)
  {
    this.depositAmountFormatted = depositAmountFormatted;
    return this;
  }

  public long getAvailableBalance ()
  {
    return availableBalance;
  }

  /**
   * The balance is set independently of withdrawal and deposit, and nothing here computes it from
   * them; a record given deposit 100 keeps whatever balance was last set.
   */
  public TransactionHistory setAvailableBalance (long availableBalance)
  {
    this.availableBalance = availableBalance;
    return this;
  }

  public String getAvailableBalanceFormatted ()
  {
    return availableBalanceFormatted;
  }

  public TransactionHistory setAvailableBalanceStr (
      String availableBalanceFormatted)
  {
    this.availableBalanceFormatted = availableBalanceFormatted;
    return this;
  }

  public double getGpsAccuracy ()
  {
    return gpsAccuracy;
  }

  public TransactionHistory setGpsAccuracy (double gpsAccuracy)
  {
    this.gpsAccuracy = gpsAccuracy;
    return this;
  }

  public Date getGpsDate ()
  {
    return gpsDate;
  }

  public TransactionHistory setGpsDate (Date gpsDate)
  {
    this.gpsDate = gpsDate;
    return this;
  }

  public double getGpsLat ()
  {
    return gpsLat;
  }

  public TransactionHistory setGpsLat (double gpsLat)
  {
    this.gpsLat = gpsLat;
    return this;
  }

  public double getGpsLon ()
  {
    return gpsLon;
  }

  public TransactionHistory setGpsLon (double gpsLon)
  {
    this.gpsLon = gpsLon;
    return this;
  }

  public long getCashLimitAmount ()
  {
    return cashLimitAmount;
  }

  /**
   * Stores the cash-limit value as given; no check against the withdrawal or balance amounts
   * happens here.
   */
  public TransactionHistory setCashLimitAmount (long cashLimitAmount)
  {
    this.cashLimitAmount = cashLimitAmount;
    return this;
  }

  public String getCashLimitAmountFormatted ()
  {
    return cashLimitAmountFormatted;
  }

  public TransactionHistory setCashLimitAmountStr (
      String cashLimitAmountFormatted)
  {
    this.cashLimitAmountFormatted = cashLimitAmountFormatted;
    return this;
  }

  public String getDfImplId ()
  {
    return dfImplId;
  }

  public TransactionHistory setDfImplId (String dfImplId)
  {
    this.dfImplId = dfImplId;
    return this;
  }

  public String getEventId ()
  {
    return eventId;
  }

  public TransactionHistory setEventId (String eventId)
  {
    this.eventId = eventId;
    return this;
  }

  /**
   * programID is spelled with a capital ID while dfImplId and sfImplId use Id, so the exact
   * spelling matters when mapping by name.
   */
  public String getProgramID ()
  {
    return programID;
  }

  public TransactionHistory setProgramID (String programID)
  {
    this.programID = programID;
    return this;
  }

  public String getSfImplId ()
  {
    return sfImplId;
  }

  public TransactionHistory setSfImplId (String sfImplId)
  {
    this.sfImplId = sfImplId;
    return this;
  }

  /**
   * Sender and recipient each have a name, access string, account number and PicKey value. The two
   * groups are independent, and any of these may stay null.
   */
  public String getSenderName ()
  {
    return senderName;
  }

  public TransactionHistory setSenderName (String senderName)
  {
    this.senderName = senderName;
    return this;
  }

  public String getSenderAccessString ()
  {
    return senderAccessString;
  }

  public TransactionHistory setSenderAccessString (String senderAccessString)
  {
    this.senderAccessString = senderAccessString;
    return this;
  }

  public String getSenderAccountNumber ()
  {
    return senderAccountNumber;
  }

  public TransactionHistory setSenderAccountNumber (String senderAccountNumber)
  {
    this.senderAccountNumber = senderAccountNumber;
    return this;
  }

  public String getSenderPicKey ()
  {
    return senderPicKey;
  }

  public TransactionHistory setSenderPicKey (String senderPicKey)
  {
    this.senderPicKey = senderPicKey;
    return this;
  }

  public String getRecipientName ()
  {
    return recipientName;
  }

  public TransactionHistory setRecipientName (String recipientName)
  {
    this.recipientName = recipientName;
    return this;
  }

  public String getRecipientAccessString ()
  {
    return recipientAccessString;
  }

  public TransactionHistory setRecipientAccessString (
      String recipientAccessString)
  {
    this.recipientAccessString = recipientAccessString;
    return this;
  }

  public String getRecipientAccountNumber ()
  {
    return recipientAccountNumber;
  }

  public TransactionHistory setRecipientAccountNumber (
      String recipientAccountNumber)
  {
    this.recipientAccountNumber = recipientAccountNumber;
    return this;
  }

  public String getRecipientPicKey ()
  {
    return recipientPicKey;
  }

  public TransactionHistory setRecipientPicKey (String recipientPicKey)
  {
    this.recipientPicKey = recipientPicKey;
    return this;
  }

  public String getTransactionType ()
  {
    return transactionType;
  }

  /**
   * Transaction type is a free string, separate from the int status and the category and flow
   * strings; nothing here checks that they agree.
   */
  public TransactionHistory setTransactionType (String transactionType)
  {
    this.transactionType = transactionType;
    return this;
  }
}
