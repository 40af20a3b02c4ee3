/*
 * Serializable request describing one send-money call: the source account number, which
 * destination of funds to use or create, alias and save flags, a last-action code, an account
 * number string, device, client and GPS data, and an array of destination inputs. It holds state
 * only. No method validates or links fields, so callers must set the combination the receiving
 * side expects.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class SendMoneyRequest implements Serializable
{

  static final long serialVersionUID = 1L;

  private String pcAccountNumber;

  /**
   * Unset, this int reads as 0 and the booleans below read as false, so a missing value can't be
   * told apart from an explicit zero or false.
   */
  private int lastAction;
  private String resWibmoAcNum;

  private boolean saveUserDF;

  private String destinationOfFundAliasName;

  private SimAndDeviceData simAndDeviceData;

  public String getPcAccountNumber ()
  {
    return pcAccountNumber;
  }

  public void setPcAccountNumber (String pcAccountNumber)
  {
    this.pcAccountNumber = pcAccountNumber;
  }

  public String getDestinationOfFundId ()
  {
    return destinationOfFundId;
  }

  public void setDestinationOfFundId (String destinationOfFundId)
  {
    this.destinationOfFundId = destinationOfFundId;
  }

  public String getUserDestinationOfFundId ()
  {
    return userDestinationOfFundId;
  }

  public void setUserDestinationOfFundId (String userDestinationOfFundId)
  {
    this.userDestinationOfFundId = userDestinationOfFundId;
  }

  /**
   * Pairs with destinationOfFundId and userDestinationOfFundId declared below; nothing here stops
   * a new destination from also carrying an existing id, so the caller decides which fields apply.
   */
  public boolean isNewDestinationOfFund ()
  {
    return newDestinationOfFund;
  }

  public void setNewDestinationOfFund (boolean newDestinationOfFund)
  {
    this.newDestinationOfFund = newDestinationOfFund;
  }

  private String destinationOfFundId;

  private String userDestinationOfFundId;

  private boolean newDestinationOfFund;

  public String getDestinationOfFundAliasName ()
  {
    return destinationOfFundAliasName;
  }

  public void setDestinationOfFundAliasName (String destinationOfFundAliasName)
  {
    this.destinationOfFundAliasName = destinationOfFundAliasName;
  }

  public int getLastAction ()
  {
    return lastAction;
  }

  public void setLastAction (int lastAction)
  {
    this.lastAction = lastAction;
  }

  public boolean isSaveUserDF ()
  {
    return saveUserDF;
  }

  public void setSaveUserDF (boolean saveUserDF)
  {
    this.saveUserDF = saveUserDF;
  }

  public SimAndDeviceData getSimAndDeviceData ()
  {
    return simAndDeviceData;
  }

  public void setSimAndDeviceData (SimAndDeviceData simAndDeviceData)
  {
    this.simAndDeviceData = simAndDeviceData;
  }

  public ClientInfo getClientInfo ()
  {
    return clientInfo;
  }

  public void setClientInfo (ClientInfo clientInfo)
  {
    this.clientInfo = clientInfo;
  }

  public GpsInfo getGpsInfo ()
  {
    return gpsInfo;
  }

  public void setGpsInfo (GpsInfo gpsInfo)
  {
    this.gpsInfo = gpsInfo;
  }

  private ClientInfo clientInfo;

  private GpsInfo gpsInfo;

  private DestinationOfFundsInput[] inputs;

  /**
   * Returns the stored array itself, not a copy, so changes a caller makes to its slots show up in
   * this request; it stays null until set.
   */
  public DestinationOfFundsInput[] getInputs ()
  {
    return inputs;
  }

  public void setInputs (DestinationOfFundsInput[] inputs)
  {
    this.inputs = inputs;
  }

  public String getResWibmoAcNum ()
  {
    return resWibmoAcNum;
  }

  public void setResWibmoAcNum (String resWibmoAcNum)
  {
    this.resWibmoAcNum = resWibmoAcNum;
  }

}
