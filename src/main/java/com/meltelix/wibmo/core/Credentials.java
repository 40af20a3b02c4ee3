package com.meltelix.wibmo.core;

/**
 * Plain holder with fields set directly and no checks.
 */
public final class Credentials {
	
	public String username;
	public String password;
	public String token;
	public String sessionId;
	public int expiresIn;
	
	String deviceName;
}
