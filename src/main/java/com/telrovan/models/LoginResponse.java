/*
 * Reply to a login, carrying the username, the account as UserData, an error code and reason, and
 * an access token.
 */
package com.telrovan.models;

public class LoginResponse 
{
	public String username;
	public UserData appUser;
	public String errorCode;
	public String errorReason;
	public String access_token;

	@Override
	public String toString() {
		return "LoginResponse{" +
				"username='" + username + '\'' +
				", appUser=" + appUser +
				", errorCode='" + errorCode + '\'' +
				", errorReason='" + errorReason + '\'' +
				", access_token='" + access_token + '\'' +
				'}';
	}
}
