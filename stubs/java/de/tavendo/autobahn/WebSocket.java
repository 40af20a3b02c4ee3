/*
 * Stand-in for the de.tavendo.autobahn websocket client (not served by any registry): only the
 * members the engagement SDK's SocketManager calls.
 */
package de.tavendo.autobahn;

public interface WebSocket {

	/** Receives the events of one connection. */
	interface WebSocketConnectionObserver {
		void onOpen();

		void onClose();

		void onTextMessage(String payload);
	}
}
