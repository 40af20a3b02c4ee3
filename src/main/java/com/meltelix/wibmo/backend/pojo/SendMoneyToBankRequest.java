/*
 * Serializable request for a transfer to a bank account. It holds the paying account number, the
 * beneficiary account, name, mobile, account type and branch code, a description, a transaction id
 * string, the amount, and device, client and GPS details. Every member is a plain field with a
 * getter and setter. Nothing is checked or derived, so any format rules for these strings live
 * with whoever fills or reads the object.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class SendMoneyToBankRequest implements Serializable
  {

    /**
     * Kept fixed so serialized forms stay compatible; changing it makes previously serialized
     * instances fail to deserialize with an InvalidClassException.
     */
    static final long serialVersionUID = 1L;
    
    private String pcAccountNumber;
    
    private String beneficiaryAccountNumber;
    
    private String beneficiaryName;
    
    private String beneficiaryMobileNumber;
    
    private String beneficiaryAccountType;
    
    private String transferDescription;
    
    private String beneficiaryBankBranchCode;
    
    private String wibmoTxnId;
    
    /**
     * Stored as a double with no unit or rounding applied here; an unset amount reads as 0.0,
     * which the class does not reject.
     */
    private double amount;

    private SimAndDeviceData simAndDeviceData;
    
    private ClientInfo clientInfo;
    
    private GpsInfo gpsInfo;
    

    public String getPcAccountNumber ()
    {
      return pcAccountNumber;
    }


    public void setPcAccountNumber (String pcAccountNumber)
    {
      this.pcAccountNumber = pcAccountNumber;
    }


    public String getBeneficiaryAccountNumber ()
    {
      return beneficiaryAccountNumber;
    }


    public void setBeneficiaryAccountNumber (String beneficiaryAccountNumber)
    {
      this.beneficiaryAccountNumber = beneficiaryAccountNumber;
    }


    public String getBeneficiaryName ()
    {
      return beneficiaryName;
    }


    public void setBeneficiaryName (String beneficiaryName)
    {
      this.beneficiaryName = beneficiaryName;
    }


    public String getBeneficiaryMobileNumber ()
    {
      return beneficiaryMobileNumber;
    }


    public void setBeneficiaryMobileNumber (String beneficiaryMobileNumber)
    {
      this.beneficiaryMobileNumber = beneficiaryMobileNumber;
    }


    public String getBeneficiaryAccountType ()
    {
      return beneficiaryAccountType;
    }


    public void setBeneficiaryAccountType (String beneficiaryAccountType)
    {
      this.beneficiaryAccountType = beneficiaryAccountType;
    }


    public String getTransferDescription ()
    {
      return transferDescription;
    }


    public void setTransferDescription (String transferDescription)
    {
      this.transferDescription = transferDescription;
    }


    public double getAmount ()
    {
      return amount;
    }


    /**
     * Accepts any double, including negative, NaN or infinite values, since no range check is made
     * in this class.
     */
    public void setAmount (double amount)
    {
      this.amount = amount;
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


    public String getBeneficiaryBankBranchCode ()
    {
      return beneficiaryBankBranchCode;
    }


    public void setBeneficiaryBankBranchCode (String beneficiaryBankBranchCode)
    {
      this.beneficiaryBankBranchCode = beneficiaryBankBranchCode;
    }


    /**
     * The transaction id travels as an opaque string; this class neither generates nor checks it.
     */
    public String getWibmoTxnId ()
    {
      return wibmoTxnId;
    }


    public void setWibmoTxnId (String wibmoTxnId)
    {
      this.wibmoTxnId = wibmoTxnId;
    }
    
    
    
    
  }
