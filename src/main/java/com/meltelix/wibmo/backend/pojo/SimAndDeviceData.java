/*
 * Serializable holder for identifiers of the device and SIM, with a proof string for each, the SIM
 * operator and four free-form data slots. Both send-money request types in this package carry one,
 * and it has no logic beyond field access.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class SimAndDeviceData implements Serializable
{
  
  static final long serialVersionUID = 1L;

  private String deviceId;
  
  /**
   * An int code with no constants defined here; when never set it reads as 0, which can't be told
   * apart from an explicit 0.
   */
  private int deviceIdType;
  
  private String deviceIdProof;
  
  private String simId;
  
  private String simIdProof;
  
  private String simOperator;
  
  /**
   * The four numbered slots are untyped strings whose meaning is fixed only by the code that fills
   * and reads them, so slot numbers must match on both sides.
   */
  private String deviceData1;
  
  private String deviceData2;
  
  private String deviceData3;
  
  private String deviceData4;

  public String getDeviceId ()
  {
    return deviceId;
  }

  public void setDeviceId (String deviceId)
  {
    this.deviceId = deviceId;
  }

  public int getDeviceIdType ()
  {
    return deviceIdType;
  }

  public void setDeviceIdType (int deviceIdType)
  {
    this.deviceIdType = deviceIdType;
  }

  public String getDeviceIdProof ()
  {
    return deviceIdProof;
  }

  public void setDeviceIdProof (String deviceIdProof)
  {
    this.deviceIdProof = deviceIdProof;
  }

  public String getSimId ()
  {
    return simId;
  }

  public void setSimId (String simId)
  {
    this.simId = simId;
  }

  public String getSimIdProof ()
  {
    return simIdProof;
  }

  public void setSimIdProof (String simIdProof)
  {
    this.simIdProof = simIdProof;
  }

  public String getSimOperator ()
  {
    return simOperator;
  }

  public void setSimOperator (String simOperator)
  {
    this.simOperator = simOperator;
  }

  public String getDeviceData1 ()
  {
    return deviceData1;
  }

  public void setDeviceData1 (String deviceData1)
  {
    this.deviceData1 = deviceData1;
  }

  public String getDeviceData2 ()
  {
    return deviceData2;
  }

  public void setDeviceData2 (String deviceData2)
  {
    this.deviceData2 = deviceData2;
  }

  public String getDeviceData3 ()
  {
    return deviceData3;
  }

  public void setDeviceData3 (String deviceData3)
  {
    this.deviceData3 = deviceData3;
  }

  public String getDeviceData4 ()
  {
    return deviceData4;
  }

  public void setDeviceData4 (String deviceData4)
  {
    this.deviceData4 = deviceData4;
  }

}
