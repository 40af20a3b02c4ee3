/*
 * Stand-in for the de.tavendo.autobahn websocket client (not served by any registry): only the
 * members the engagement SDK's SocketManager calls. The connection is handed on to the served
 * Java-WebSocket client; its events go to the observer on the client's own thread.
 */
package de.tavendo.autobahn;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.Socket;
import java.net.URI;

public class WebSocketConnection implements WebSocket {
	/** The open socket, set once the handshake is done. */
	public Socket mSocket;
	public URI mWebSocketURI;
	public String[] mWsSubprotocols;
	public WebSocket.WebSocketConnectionObserver mWsObserver;
	public WebSocketOptions mOptions;

	/** Starts connecting to mWebSocketURI and returns at once. */
	public void connect() {
		final WebSocket.WebSocketConnectionObserver observer = mWsObserver;
		WebSocketClient client = new WebSocketClient(mWebSocketURI) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				mSocket = getSocket();
				observer.onOpen();
			}

			@Override
			public void onMessage(String message) {
				observer.onTextMessage(message);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				mSocket = null;
				observer.onClose();
			}

			@Override
			public void onError(Exception ex) {
				System.out.println(ex.toString());
			}
		};
		client.connect();
	}
}
