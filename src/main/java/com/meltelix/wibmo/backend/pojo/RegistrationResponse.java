/*
 * Carries the outcome of a registration as a serializable value: an account number, user id, auth
 * token, a result object and a list of bank associations, on top of whatever its superclass holds.
 * Plain getters and setters hold the state, and the only logic is turning the stored list into an
 * array on read.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;
import java.util.List;

public class RegistrationResponse extends WibmoResponse implements
    Serializable
{
  static final long serialVersionUID = 1L;

  private String pcAccountNo;
  
  private String userId;
  
  private String userAuthToken;
  
  private com.meltelix.wibmo.backend.pojo.RegistrationResult registrationResult;
  
  private List<UserBankAccountAssociation> bankAssociationList;
  

  public String getPcAccountNo ()
  {
    return pcAccountNo;
  }

  public void setPcAccountNo (String pcAccountNo)
  {
    this.pcAccountNo = pcAccountNo;
  }

  
  /**
   * Builds a new array from the stored list on every call, so callers can't add to the list
   * through it, though the elements themselves are shared. A null list gives null, and an empty
   * list gives a zero-length array.
   */
  public UserBankAccountAssociation[] getBankAssociationList ()
  {
    return bankAssociationList == null ? null : bankAssociationList
        .toArray (new UserBankAccountAssociation[] {});
  }

  public void setBankAssociationList (List<UserBankAccountAssociation> bankAssociationList)
  {
    this.bankAssociationList = bankAssociationList;
  }

  public String getUserId ()
  {
    return userId;
  }

  public void setUserId (String userId)
  {
    this.userId = userId;
  }

  public String getUserAuthToken ()
  {
    return userAuthToken;
  }

  public void setUserAuthToken (String userAuthToken)
  {
    this.userAuthToken = userAuthToken;
  }

  public com.meltelix.wibmo.backend.pojo.RegistrationResult getRegistrationResult ()
  {
    return registrationResult;
  }

  public void setRegistrationResult (
      com.meltelix.wibmo.backend.pojo.RegistrationResult registrationResult)
  {
    this.registrationResult = registrationResult;
  }
}
