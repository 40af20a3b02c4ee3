/*
 * Reply shape with a status, an error reason and code, and one UserData.
 */
package com.telrovan.models;

public class RegistrationResponse 
{
	public String status;
	public String errorReason;
	public String errorCode;
	public UserData data;
}
