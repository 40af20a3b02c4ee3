/*
 * Stand-in for the de.tavendo.autobahn websocket client (not served by any registry): only the
 * members the engagement SDK's SocketManager calls. No option is read.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {

	public WebSocketOptions() {
	}

	public WebSocketOptions(WebSocketOptions other) {
	}
}
