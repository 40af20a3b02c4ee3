/*
 * Shows a message payload as a full-screen popup web view over the anchor's activity. doShow
 * creates the window and close handler. PopupLoadTask then fetches and caches the message template
 * in the background, fills it with the payload on the UI thread and shows the popup. With autoAck,
 * ActionTask then posts the action id with device info. The page's JavaScript close() goes through
 * JsBridge to the handler, which dismisses the popup.
 */
package app.widget;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import java.util.Map;

import app.sdk.Session;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.MemoryCache;

public final class PopupWidget extends BaseWidget {

	String payloadJson = null;
	View anchor = null;
	PopupWindow popup = null;
	Handler handler = null;

	String actionId = null;
	boolean autoAck = true;

	WebView webView;	
	
	private Companion host = null;
	@SuppressWarnings("unused")
	private Companion.WidgetType type;

	public PopupWidget(View anchor, Companion.WidgetType type, String payloadJson, String actionId) {
		// anchor must not be null, since its context is read here first.
		super(anchor.getContext());
		this.type = type;
		this.anchor = anchor;
		if (this.anchor != null) {
			// host is set only when the anchor is itself a Companion.
			if (this.anchor instanceof Companion) {
				this.host = (Companion) this.anchor;
			}
		}

		this.payloadJson = payloadJson;
		this.actionId = actionId;
		this.autoAck = true;
	}

	@Override
	public final void onDone() {
		this.popup.dismiss();
	}

	/**
	 * Creates the popup window and its close handler, then loads the template and shows it.
	 */
	final void doShow() {
		this.popup = new PopupWindow(this.anchor.getContext());
		this.handler = new PopupMessageHandler(this, this.popup);
		new PopupLoadTask(this).execute();
	}

	/**
	 * Does nothing when doShow has not run or the popup is already hidden.
	 */
	final void dispose() {
		if (this.popup != null && this.popup.isShowing())
			this.popup.dismiss();
	}

	static final class PopupLoadTask extends AsyncTask<Void, Integer, String> {

		private PopupWidget widget = null;
		private Exception loadError;

		protected final String doInBackground(Void... params) {
			return this.loadTemplate();
		}

		protected final void onPostExecute(String result) {
			// A failed template load leaves the popup unshown and sends no acknowledgement.
			if (this.loadError != null)
				return;
			PopupWidget widget = this.widget;
			JsonUtils jsonUtils = new JsonUtils();
			Map<String, Object> map = jsonUtils.parseMap(widget.payloadJson);
			widget.webView = widget.createWebView(new WebClient(widget.anchor.getContext(), widget), new JsBridge(widget), "msgModel");
			// Reads back the template that loadTemplate stored under the same key.
			String html = fillTemplate((String) MemoryCache.get("msg_template"), map);
			widget.webView.loadDataWithBaseURL(Session.getBaseUrl(), html, "text/html", "utf-8", null);
			widget.popup.setContentView(widget.webView);
			// The popup fills the window of the anchor's activity, whose decor view is attached.
			widget.popup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			widget.popup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			// The anchor's context must be an Activity for this cast, and its decor view anchors
			// the popup.
			widget.popup.showAtLocation(((Activity) widget.anchor.getContext()).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
			if (widget.autoAck)
				new ActionTask(widget).execute(widget.actionId);

		}

		PopupLoadTask(PopupWidget widget) {
			this.widget = widget;
		}

		/**
		 * Only the cache write matters, and the returned value is always null.
		 */
		private String loadTemplate() {
			try {
				String key = "msg_template";
				String url = buildTemplateUrl("message");
				String context = fetchResource(url);
				MemoryCache.put(key, context);

			} catch (Exception e) {
				this.loadError = e;
			}
			return null;
		}
	}

	private static final class ActionTask extends AsyncTask<String, Void, String> {

		private Exception error;
		private PopupWidget widget = null;

		protected final String doInBackground(String... params) {
			return this.sendAction(params);
		}

		protected final void onPostExecute(String result) {
		}

		ActionTask(PopupWidget widget) {
			this.widget = widget;
		}

		private String sendAction(String... params) {
			String result = null;
			try {
				// The posted body is the device info map plus actionId. Failures are kept in
				// error, and onPostExecute does nothing either way.
				String actionId = params[0];
				Map<String, Object> deviceInfo = AppUtils.getDeviceInfo();
				deviceInfo.put("actionId", actionId);
				JsonUtils jsonUtils = new JsonUtils();
				String payload = jsonUtils.toJson(deviceInfo);
				Session session = Session.getInstance();
				String url = "/c3/api/v1/actionResponse";
				session.apiClient.postBody(url, payload);
				result = "";
			} catch (Exception e) {
				this.error = e;
			}
			return result;
		}
	}

	private final static class JsBridge {
		PopupWidget widget = null;

		JsBridge(PopupWidget widget) {
			this.widget = widget;
		}

		@JavascriptInterface
		public final void close() {
			Message msg = Message.obtain();
			msg.obj = "close";
			this.widget.handler.sendMessage(msg);
		}
	}

}
