/*
 * Holds shared settings and constants for the SDK: host names, XMPP connection values, the
 * Authorization header pieces used by TelroVanClient, intent extra keys, message status codes and
 * logging entry points.
 */
package com.telrovan.helper;

/**
 * Constants used by this SDK
 * 
 *
 */
public class TelroVanConstants {

	public static String HOST = "";
	public static String KIASK_HOST = "";

	public static final String XMPP_RESOURCE = "android";
	/**
	 * 5222 is the standard XMPP client port.
	 */
	public static final int PORT = 5222;
	/**
	 * Built once when the class loads, from HOST's value at that moment. Later assignments to HOST
	 * do not change it.
	 */
	public static String USER_SUFFIX = "@"+ TelroVanConstants.HOST;
	
	public static final String AUTHORIZATION_HEADER_NAME = "Authorization";
	/**
	 * The trailing space separates the prefix from the token when TelroVanClient concatenates
	 * them.
	 */
	public static final String AUTHORIZATION_TOKEN_PREFIX = "Bearer ";
	
	public static final String TAG = "Kiask";
	public static final boolean DEBUG = true;
	public static final String IMAGE_DIRECTORY_NAME = "/Kiask";
	public static final String CHAT_TYPE_TRANSACTION = "transaction";
	public static final String CHAT_TYPE_FILE = "file";
	
	/**
	 * A fully qualified activity class name held as a string.
	 */
	public static final String ACTIVITY_SEND_MESSAGE = "com.telrovan.activity.ChatScreenActivity";
	public static final String EXT_TRANSACTION = "transaction";
	public static final String EXT_SENDER_NAME = "senderName";
	public static final String EXT_COMPANY_NAME = "companyName";
	public static final String KIASK_CONCIERGE = "945f892fe4670c99a78b2a6864dd32b2";
	public static boolean iskiaskaboutshown = false;

	/**
	 * The values rise in the order sent, acknowledged, delivered, read.
	 */
	public static final int MESSAGE_STATUS_SENT = 0;
	public static final int MESSAGE_STATUS_ACK = 1;
	public static final int MESSAGE_STATUS_DELIVERED = 2;
	public static final int MESSAGE_STATUS_READ = 3;

	public static final void logVerbose(String tag, String message) {
	}
	
	public static final void logInfo(String tag, String message) {
	}
	public static final void logError(String tag, String message, Exception e) {
	}
	public static final void logDebug(String tag, String message) {
	}
	public static final void logWarning(String tag, String message) {
	}

	
}
