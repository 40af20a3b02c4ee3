/*
 * Serializable request that names one transaction by id and carries values to apply to it: type
 * and description, the lcTxnType, lcTxnMcc and lcTxnAuthType strings, two posting keys and GPS
 * data. All fields are strings except the GPS object. Every setter stores its argument unchanged
 * with no validation.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class TransactionUpdateRequest implements Serializable {
    
    static final long serialVersionUID = 1L;
    
  /**
   * The id is the only link to the transaction being updated; this class does not check that it is
   * non-null or non-empty.
   */
  private String txnId;
  
  private String txnType;
  
  private String txnDesc;
  
  private String lcTxnType;    
  
  private String lcTxnMcc;
  
  private String lcTxnAuthType;
  
  /**
   * The two posting keys are independent strings; nothing here requires one when the other is set.
   */
  private String locationPostingKey;
  
  private String txnPostingKey;

  private GpsInfo gpsInfo;
  
  

  public String getTxnId ()
  {
    return txnId;
  }



  public void setTxnId (String txnId)
  {
    this.txnId = txnId;
  }



  public String getTxnType ()
  {
    return txnType;
  }



  public void setTxnType (String txnType)
  {
    this.txnType = txnType;
  }



  public String getTxnDesc ()
  {
    return txnDesc;
  }



  public void setTxnDesc (String txnDesc)
  {
    this.txnDesc = txnDesc;
  }



  public String getLcTxnType ()
  {
    return lcTxnType;
  }



  public void setLcTxnType (String lcTxnType)
  {
    this.lcTxnType = lcTxnType;
  }



  public String getLcTxnMcc ()
  {
    return lcTxnMcc;
  }



  public void setLcTxnMcc (String lcTxnMcc)
  {
    this.lcTxnMcc = lcTxnMcc;
  }



  public String getLcTxnAuthType ()
  {
    return lcTxnAuthType;
  }



  public void setLcTxnAuthType (String lcTxnAuthType)
  {
    this.lcTxnAuthType = lcTxnAuthType;
  }



  public String getLocationPostingKey ()
  {
    return locationPostingKey;
  }



  public void setLocationPostingKey (String locationPostingKey)
  {
    this.locationPostingKey = locationPostingKey;
  }



  public GpsInfo getGpsInfo ()
  {
    return gpsInfo;
  }



  public void setGpsInfo (GpsInfo gpsInfo)
  {
    this.gpsInfo = gpsInfo;
  }



  public String getTxnPostingKey ()
  {
    return txnPostingKey;
  }



  public void setTxnPostingKey (String txnPostingKey)
  {
    this.txnPostingKey = txnPostingKey;
  }

}
