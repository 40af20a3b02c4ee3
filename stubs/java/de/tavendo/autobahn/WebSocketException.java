/*
 * Stand-in for the de.tavendo.autobahn websocket client (not served by any registry): only the
 * members the engagement SDK's SocketManager calls.
 */
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
