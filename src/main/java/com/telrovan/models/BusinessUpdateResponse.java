/*
 * Reply shape with a status, an error code and reason, and one UserData.
 */
package com.telrovan.models;

public class BusinessUpdateResponse 
{
	public String status;
	public String errorCode;
	public String errorReason;
	public UserData data;
}
