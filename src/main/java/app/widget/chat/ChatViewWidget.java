/*
 * Shows one chat conversation in a WebView and links that page to the chat API. Loading runs in a
 * chain: LoadSessionTask fetches the session for chatId, then LoadTemplateTask fetches the chat
 * page template, caches it, closes the progress dialog and loads the page, and ChatWebClient calls
 * the page's init() once the page has finished loading. The page reads chatId and sessionData
 * through JsBridge, and it can close the view or send feedback. Messages typed by the user and
 * messages from the socket both end in sendToWebView, which hands the JSON to the page's
 * onReceive. Each background task keeps its exception and shows a connection error on the UI
 * thread instead of its success step.
 */
package app.widget.chat;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import app.sdk.Session;
import app.sdk.SocketManager;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.MemoryCache;
import app.widget.BaseWidget;
import app.widget.Container;

public final class ChatViewWidget extends BaseWidget {
	/**
	 * Copy of the last text the user sent, kept after the input box is cleared.
	 */
	protected String	draftMessage;

	/**
	 * Methods the page's JavaScript can call; each reads or acts on the owning widget.
	 */
	public static final class JsBridge {
		ChatViewWidget	owner;

		public JsBridge(ChatViewWidget owner) {
			this.owner = owner;
		}

		@JavascriptInterface
		public final void print(String text) {
		}

		@JavascriptInterface
		public final String getChatId() {
			// Returns "" until the constructor has parsed an id.
			return owner.chatId;
		}

		@JavascriptInterface
		public final String getData() {
			// Returns "" until LoadSessionTask has stored the session.
			return owner.sessionData;
		}

		@JavascriptInterface
		public final void close() {
			owner.onDone();
		}

		@JavascriptInterface
		public final void feedback(String data) {

			new FeedbackTask(this.owner).execute(data);
		}
	}

	public static final class ChatWebClient extends BaseWidget.WebClient {
		public ChatWebClient(ChatViewWidget owner) {
			super(owner.container, owner);
		}

		@Override
		public final void onPageFinished(WebView webView, String url) {
			// Runs the page's init() only after loading ends, so that init can already call the
			// bridge methods.
			webView.loadUrl("javascript:init()");
		}
	}

	public static final class LoadSessionTask extends AsyncTask<String, Void, String> {
		private ChatViewWidget	owner	= null;
		private Exception		error;

		public LoadSessionTask(ChatViewWidget owner) {
			this.owner = owner;
		}

		@Override
		protected final String doInBackground(String... params) {
			return fetchSession(params);
		}

		private String fetchSession(String... params) {
			String sessionData = null;
			try {
				// params[0] is the chat id, and the request covers the last seven days of the
				// chat.
				String apiPath = "c3/api/v1/chat/chatSession?id=" + params[0] + "&client=customer&days=7";
				sessionData = Session.getInstance().apiClient.get(apiPath, 0, 0);
			} catch (Exception ex) {
				this.error = ex;
			}

			return sessionData;
		}

		@Override
		protected final void onPostExecute(String sessionData) {
			if (this.error != null) {
				AppUtils.showConnectionError(owner.container.getApplicationContext());
				this.error = null;
			} else {
				this.owner.sessionData = sessionData;
				// The template is loaded only after the session is stored, so the page's init()
				// can read sessionData through getData.
				new LoadTemplateTask(this.owner).execute();
			}
		}

	}

	static final class SendMessageTask extends AsyncTask<String, Void, String> {

		private ChatViewWidget	owner	= null;
		private Exception		error;

		SendMessageTask(ChatViewWidget owner) {
			this.owner = owner;
		}

		@Override
		protected final String doInBackground(String... params) {
			return postMessage(params);
		}

		private String postMessage(String... params) {
			String text = null;
			String msg = null;
			try {
				// params[0] is the text to post; on failure text is set to null and nothing is
				// echoed.
				text = params[0];
				String customerToken = Session.getWsToken();
				Map<String, Object> payload = new HashMap<String, Object>();
				payload.put("id", owner.chatId);
				payload.put("type", "text");
				payload.put("data", text);
				payload.put("sender", "customer");
				payload.put("customerToken", customerToken);
				payload.put("customerName", AppUtils.getChatId());
				msg = new JsonUtils().toJson(payload);
				String apiPath = "c3/api/v1/chat/post";
				Session.getInstance().apiClient.postBody(apiPath, msg);
			} catch (Exception ex) {
				this.error = ex;
				text = null;
			}
			return text;
		}

		@Override
		protected final void onPostExecute(String text) {
			if (this.error != null) {
				AppUtils.showConnectionError(owner.container.getApplicationContext());
				this.error = null;
			} else {
				// After a successful post the message is shown locally in the same shape as socket
				// messages, with the device clock as its time, so the user sees it without waiting
				// for the socket to echo it.
				Map<String, Object> parsedJSON = new HashMap<String, Object>();
				parsedJSON.put("id", owner.chatId);
				parsedJSON.put("type", "text");
				parsedJSON.put("data", AppUtils.escapeJson(text));
				parsedJSON.put("sender", AppUtils.getChatId());
				parsedJSON.put("authorType", "customer");
				parsedJSON.put("time", Calendar.getInstance().getTimeInMillis());
				String json = new JsonUtils().mapToJson(parsedJSON);
				owner.sendToWebView(json);
			}
		}

	}

	private static final class LoadTemplateTask extends AsyncTask<Object, Void, String> {

		private ChatViewWidget	owner	= null;
		private Exception		error;

		LoadTemplateTask(ChatViewWidget owner) {
			this.owner = owner;
		}

		@Override
		protected final String doInBackground(Object... params) {
			return loadTemplate();
		}

		private String loadTemplate() {
			try {
				// The template is stored in MemoryCache and read back in onPostExecute, so
				// doInBackground returns null.
				String baseLayoutURL = ChatViewWidget.buildTemplateUrl("chatdetail");
				String baseLayoutTpl = ChatViewWidget.fetchResource(baseLayoutURL);
				MemoryCache.put("chat_msg_template", baseLayoutTpl);
			} catch (Exception ex) {
				this.error = ex;
			}
			return null;
		}

		@Override
		protected final void onPostExecute(String arg0) {
			if (this.error != null) {
				AppUtils.showConnectionError(owner.container.getApplicationContext());
				this.error = null;
			} else {
				ChatViewWidget viewer = this.owner;
				viewer.progressDialog.dismiss();
				// The current page is cleared first, and then the template is loaded with the
				// session base URL so that relative paths in it resolve against the server.
				viewer.webView.loadUrl("about:blank");
				viewer.webView.loadDataWithBaseURL(Session.getBaseUrl(), (String) MemoryCache.get("chat_msg_template"),
						"text/html", "utf-8", null);
			}
		}

	}

	private static final class FeedbackTask extends AsyncTask<String, Void, String> {

		private ChatViewWidget	owner	= null;
		private Exception		error;

		FeedbackTask(ChatViewWidget owner) {
			this.owner = owner;
		}

		@Override
		protected final String doInBackground(String... params) {
			return sendFeedback(params);
		}

		/**
		 * Only failures are reported; the server's response string is not used.
		 */
		private String sendFeedback(String... params) {
			String response = null;
			try {
				String data = params[0];
				Map<String, Object> payload = new HashMap<String, Object>();
				payload.put("id", owner.chatId);
				payload.put("data", data);
				payload.put("sender", "customer");
				String json = new JsonUtils().toJson(payload);
				response = Session.getInstance().apiClient.postBody("c3/api/v1/chat/postFeedback", json);
			} catch (Exception ex) {
				this.error = ex;
				response = null;
			}
			return response;
		}

		@Override
		protected final void onPostExecute(String response) {
			if (this.error != null) {
				AppUtils.showConnectionError(owner.container.getApplicationContext());
				this.error = null;
			}
		}

	}

	/**
	 * Both this and chatId start as "", so the bridge never hands the page a null value.
	 */
	String				sessionData	= "";
	public Container	container;
	public String		chatId		= "";
	public boolean		customerCanChat;
	public SocketManager listener;
	public ProgressDialog progressDialog;
	public WebView webView;
	/**
	 * The subject is the JSON payload from ChatController, whose "chatId" entry is a map holding
	 * "id" and "chat". If the payload is empty, a connection error is shown and the defaults stay:
	 * chatId "" and customerCanChat true.
	 */
	public ChatViewWidget(Container container, String subject) {
		super(container);
		this.customerCanChat = true;
		this.container = container;
		JsonUtils utils = new JsonUtils();
		Map<String, Object> subjectData = utils.parseMap(subject);

		if (subjectData.isEmpty()) {
			AppUtils.showConnectionError(context);
		} else {
			Map<String, Object> chatId = (Map<String, Object>) subjectData.get("chatId");
			this.chatId = (String) chatId.get("id");
			this.customerCanChat = (Boolean) chatId.get("chat");
		}
	}

	/**
	 * progressDialog and webView must be assigned before this is called; the message goes into a
	 * single-quoted JavaScript string in a javascript: URL.
	 */
	final void sendToWebView(String message) {
		this.progressDialog.dismiss();
		this.webView.loadUrl("javascript:onReceive('" + toJsStringContent(message) + "')");
	}

	private static String toJsStringContent(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '%': sb.append("\\x25"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\u2028': sb.append("\\u2028"); break;
			case '\u2029': sb.append("\\u2029"); break;
			default:
				if (c < 0x20 || c == '<' || c == '>') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Removes the socket listener, which is keyed by this class's name, so that it no longer posts
	 * to a closed view; refreshes the inbox; then finishes the activity.
	 */
	@Override
	public final void onDone() {
		if (this.listener != null)
			this.listener.removeMessageListener(this.getClass().getName());
		ChatController.getInstance().handleEvent("inbox.refresh", null);
		this.container.finish();
	}

	public static final class BackButtonListener implements View.OnClickListener {

		final ChatViewWidget widget;

		public BackButtonListener(ChatViewWidget widget) {
			super();
			this.widget = widget;
		}

		@Override
		public final void onClick(View view) {
			this.widget.onDone();
		}

	}

	public static final class SendButtonListener implements View.OnClickListener {

		private final ChatViewWidget owner;

		private final EditText editText;

		final ChatViewWidget widget;

		public SendButtonListener(ChatViewWidget widget, EditText editText, ChatViewWidget owner) {
			super();
			this.widget = widget;

			this.editText = editText;
			this.owner = owner;
		}

		@Override
		public final void onClick(View view) {
			String text = editText.getText().toString();
			// Empty input is ignored; the box is cleared as soon as the send task has started,
			// before the post finishes.
			if (!text.isEmpty()) {
				this.owner.draftMessage = text;
				new ChatViewWidget.SendMessageTask(this.owner).execute(text);
				editText.setText("");
			}
		}
	}

	public static final class IncomingMessageListener extends SocketManager.MessageListener {

		private final ChatViewWidget owner;

		final ChatViewWidget widget;

		public IncomingMessageListener(ChatViewWidget widget, ChatViewWidget owner) {
			super();
			this.widget = widget;

			this.owner = owner;
		}

		@Override
		@SuppressWarnings("unchecked")
		public final void onMessage(String message) {

			// A socket frame holds a "message" field that is itself a JSON string, so it is parsed
			// twice; only "data" is escaped before the JSON is built again for the page.
			Map<String, Object> payload = new JsonUtils().parseMap(message);

			String msg = (String) payload.get("message");
			Map<String, Object> parsedJSON = new JsonUtils().parseMap(msg);

			parsedJSON.put("data", AppUtils.escapeJson((String) parsedJSON.get("data")));
			String json = new JsonUtils().mapToJson(parsedJSON);

			this.owner.sendToWebView(json);
		}
	}
}
