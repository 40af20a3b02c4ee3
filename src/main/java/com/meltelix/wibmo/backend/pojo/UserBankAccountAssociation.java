/*
 * Serializable link holding a program id, an account number and an accountKycLevel.
 * RegistrationResponse returns these as an array.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class UserBankAccountAssociation implements Serializable
{

  static final long serialVersionUID = 1L;

  private String programId;

  private String pcAccNumber;

  /**
   * Unset, the level reads as 0, which can't be told apart from an explicit 0.
   */
  private int accountKycLevel;

  public int getAccountKycLevel ()
  {
    return accountKycLevel;
  }

  public void setAccountKycLevel (int accountKycLevel)
  {
    this.accountKycLevel = accountKycLevel;
  }

  public String getPcAccNumber ()
  {
    return pcAccNumber;
  }

  public void setPcAccNumber (String pcAccNumber)
  {
    this.pcAccNumber = pcAccNumber;
  }

  public String getProgramId ()
  {
    return programId;
  }

  public void setProgramId (String programId)
  {
    this.programId = programId;
  }
}
