/*
 * Holds the SDK's single web socket. getInstance builds the manager and a Handler on the calling
 * thread's Looper, then starts connecting. connect starts a SocketThread that fetches a socket
 * token over HTTP, stores it in Session and opens the socket from its own Looper thread. The
 * socket observer posts open, close and text events to the handler: open triggers session.flush,
 * close notifies the connect listeners and text goes to every message listener. The shared static
 * lock guards instance creation, the listener lists and thread start-up.
 */
package app.sdk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.util.AppUtils;
import app.util.JsonUtils;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SocketManager {
	private static volatile SocketManager instance = null;
	static final Object lock = new Object();
	static List<ConnectListener> connectListeners = new ArrayList<ConnectListener>(10);
	/**
	 * Message kinds, carried in Message.arg1.
	 */
	static int MSG_DISCONNECT = 0, MSG_CONNECT = 1, MSG_MESSAGE = 2;
	static String secureScheme = "wss://";
	/**
	 * When null, the socket uses HttpClient.host.
	 */
	static String wsHost = null;
	/**
	 * Flushed after each socket open and on each connect call while the socket is up, so it must
	 * be set before those happen.
	 */
	EventFlusher session = null;

	private Handler handler = null;
	private WebSocketConnection webSocket = null;
	private HttpClient api = new HttpClient();
	/**
	 * True once connect() on the socket returns without error, before onOpen; onClose resets it.
	 */
	private AtomicBoolean connected = new AtomicBoolean(false);
	private boolean initialized = false;
	Map<String, MessageListener> messageListeners = new HashMap<String, MessageListener>(10);

	public static abstract class ConnectListener {
		public abstract void onClose();
	}

	/**
	 * While the socket is up this only flushes; otherwise a new SocketThread tries to open it.
	 * openSocket is synchronized and returns early while webSocket is set, so a second thread
	 * started meanwhile opens nothing.
	 */
	public final void connect(){
		if (!connected.get()) {
			synchronized (lock) {
				if (!connected.get()) {
					SocketThread t = new SocketThread();
			        t.start();
			    } else {
					this.session.flush();
				}
			}
		} else {
			this.session.flush();
		}
	}
	
	public static void addConnectListener(ConnectListener listener) {
		synchronized (lock) {
			connectListeners.add(listener);
		}
	}

	public static void removeConnectListener(ConnectListener listener) {
		synchronized (lock) {
			connectListeners.remove(listener);
		}
	}

	public static abstract class MessageListener {
		public abstract void onMessage(String message);
	}

	/**
	 * The no-argument Handler binds to the calling thread's Looper, so the first call must come
	 * from a thread that has one, such as the main thread.
	 */
	public static SocketManager getInstance(){
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					SocketManager manager = new SocketManager();
					// Published before connecting because SocketThread reaches the manager through
					// peekInstance.
					instance = manager;
						if (manager.handler == null) {
							manager.handler = new Handler() {
								@Override
								public final void handleMessage(Message msg) {
									// Listeners are called while holding lock.
									if (msg.arg1 == MSG_MESSAGE) {
										String message = (String) msg.obj;
										synchronized (lock) {
											Collection<MessageListener> set = manager.messageListeners.values();
											for (MessageListener e : set) {
												e.onMessage(message);
											}
										}
									} else if (msg.arg1 == MSG_CONNECT) {
										manager.session.flush();
										synchronized (lock) {
											for (ConnectListener listener : connectListeners) {
											}
										}
									} else if (msg.arg1 == MSG_DISCONNECT) {
										synchronized (lock) {
											for (ConnectListener listener : connectListeners) {
												listener.onClose();
											}
										}
									}
								}
							};
						}
						manager.connect();
				}
			}
		}
		return instance;
	}
	
	/**
	 * Returns null until getInstance has run.
	 */
	public static SocketManager peekInstance(){
		return instance;
	}

	private SocketManager() {
		initialized = true;
	}
	
	/**
	 * Gives openSocket a Looper thread; the loop runs only when the open succeeded and ends when
	 * onClose quits the Looper.
	 */
	private static final class SocketThread extends Thread {
		@Override
		public final void run() {
			try {
				Looper.prepare();
				SocketManager socketManager = SocketManager.peekInstance();
				socketManager.openSocket();
				if (socketManager.connected.get()) {
					Looper.loop();
				}
			} catch (Throwable t) {
				System.out.println(t.toString());
			}
		}
	}

	private synchronized void openSocket() {
		if (webSocket == null) {
			String apikey = Session.getApiKey();
			api.headers.put("apikey", apikey);
			// The socket token comes from an HTTP call sent with the api key header; a null
			// response or a missing token leaves the socket closed.
			String response = api.get("c3/api/v1/connectwebsocket/"+AppUtils.getChatId(), 0, 0);
			if(response!=null){
				JsonUtils parser = new JsonUtils();
				Map<String,Object> map = parser.parseMap(response);
				String wstoken = (String)map.get("token");
				if(wstoken!=null){
					// Only one trailing newline is removed.
					if(wstoken.endsWith("\n")){
						wstoken = wstoken.substring(0, wstoken.length()-1);
					}
					// flush adds this token to each event.
					Session.setWsToken(wstoken);
					webSocket = new WebSocketConnection();
					String wsUrl = secureScheme+(wsHost != null ? wsHost : HttpClient.host)+"/websock/"+wstoken+"?apikey="+apikey;
					// The SocketThread's Looper, quit in onClose so that thread ends.
					final Looper looper = Looper.myLooper();
					WebSocket.WebSocketConnectionObserver observer = new WebSocket.WebSocketConnectionObserver() {
						@Override
						public void onTextMessage(String payload) {
							if (handler != null) {
								Message msg = Message.obtain();
								msg.arg1 = MSG_MESSAGE;
								msg.obj = payload;
								handler.sendMessage(msg);
							}
						}

						@Override
						public void onOpen() {
							if (handler != null) {
								Message msg = Message.obtain();
								msg.arg1 = MSG_CONNECT;
								handler.sendMessage(msg);
							}
						}

						@Override
						public void onClose() {
							// Cleared so the next openSocket builds a new connection.
							webSocket = null;
							connected.set(false);
							if (handler != null) {
								Message msg = Message.obtain();
								msg.arg1 = MSG_DISCONNECT;
								handler.sendMessage(msg);
							}
							if (looper != null) {
								looper.quit();
							}
						}
					};

					try {
						URI uri = new URI(wsUrl);
						WebSocketConnection connection = webSocket;
						WebSocketOptions options = new WebSocketOptions();
						// The connection's fields are filled directly, then connect() starts it;
						// only the ws and wss schemes pass.
						if (connection.mSocket != null && connection.mSocket.isConnected()) {
							throw new WebSocketException("already connected");
						}
						connection.mWebSocketURI = uri;
						if (!connection.mWebSocketURI.getScheme().equals("ws") && !connection.mWebSocketURI.getScheme().equals("wss")) {
							throw new WebSocketException("unsupported scheme for WebSockets URI");
						}
						connection.mWsSubprotocols = null;
						connection.mWsObserver = observer;
						connection.mOptions = new WebSocketOptions(options);
						connection.connect();
						connected.set(true);
					} catch (WebSocketException wse) {
						System.out.println(wse.toString());
					} catch (URISyntaxException e) {
						// the input URL carries the api key and token, so only the reason is printed
						System.out.println(e.getReason());
					}catch(Throwable th){
						System.out.println(th.toString());
					} finally {
						// Any failure drops the half-built connection so a later connect can try
						// again.
						if (!connected.get()) {
							webSocket = null;
						}
					}
				}
			}
		}
	}

	/**
	 * A later listener with the same name replaces the earlier one; a null name throws.
	 */
	public final void addMessageListener(String name, MessageListener listener) {
		if (name == null) {
			throw new NullPointerException("Listener or its name must not be null.");
		}
		messageListeners.put(name, listener);
	}

	public final void removeMessageListener(String name) {
		if (name != null) {
			messageListeners.remove(name);
		}
	}
}
