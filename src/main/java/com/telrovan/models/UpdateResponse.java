/*
 * Reply shape with a status, an updated UserData, and an error code and reason.
 */
package com.telrovan.models;

public class UpdateResponse 
{
	public String status;
	public UserData appUser;
	public String errorCode;
	public String errorReason;
}
