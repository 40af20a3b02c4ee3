/*
 * Shared FAQ widget that gets the FAQ list and hands it to an embeddable container, then opens
 * single entries. The list comes from the server, or from preferences when offline or unchanged.
 * attach creates the single instance once and registers it as the container's listener and widget
 * manager. FaqListTask fetches the list and may start a FaqSyncTask to cache entry files. In ready
 * mode a click runs ContentLoadTask and then shows a ContentView; otherwise a click launches a new
 * container activity with the entry.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.sdk.DeviceInfo2;
import app.sdk.Session;
import app.sdk.UException;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.StorageUtils;
import m.z1.widget.content.ContentView;
import m.z1.widget.content.ContentView.Strategy;

public final class FaqWidget extends BaseWidget implements WidgetListener {


	public EmbeddableContentContainer<? extends Activity > container = null;

	/**
	 * First holds the clicked entry's JSON. In ready mode ContentLoadTask replaces it with the
	 * loaded document text before the view is built.
	 */
	String contentId = null;
	private String faqJson = null;
	/**
	 * Static, so changing it affects every FaqContentContainer, which returns it from
	 * getEmptyMessage.
	 */
	public static String emptyMessage = "No items found";

	ContentView contentView = null;
	Activity activity = null;
	public Strategy strategy = Strategy.none;
	/**
	 * Single widget shared by attach, the tasks and the close handling. Clearing it makes the next
	 * attach build a new widget.
	 */
	static FaqWidget instance = null;
	
	private FaqSyncTask syncTask = null;


	/**
	 * Only the first call uses strategy. Each call points the instance at the given container and
	 * activity and registers it as that container's listener and manager.
	 */
	public static FaqWidget attach(EmbeddableContentContainer<? extends Activity> container, Strategy strategy) {
		if (instance == null)
			instance = new FaqWidget(container.activity, strategy);

		container.listener = instance;
		container.widgetManager = instance;
		instance.activity = container.activity;
		instance.container = container;

		return instance;
	}

	private FaqWidget(Activity container, Strategy strategy) {
		super(container);
		// A null strategy falls back to list.
		this.strategy = strategy == null ? Strategy.list : strategy;
		this.activity = container;
		// content display from cache is off unless the property enables it
		String use = AppUtils.getPropertyOrDefault("z1.faq.contentCaching", "false", this.context);
		// Only a value equal to "true", ignoring case, enables ready mode. When the property is
		// absent the widget starts not ready.
		boolean displayFromCache = Boolean.parseBoolean(use);
		this.setReady(displayFromCache);
	}

	@Override
	public final void onDone() {
		// Passes completion to the container's current widget, then clears it so a second call
		// does nothing.
		if (this.container != null) {
			if (this.container.currentWidget != null) {
				this.container.currentWidget.onDone();
				this.container.currentWidget = null;
			}
		}

	}

	@Override
	protected final void onEvent(String eventType, BaseWidget widget) {
		if(eventType.equalsIgnoreCase(EmbeddableContentContainer.DisplayScheme.displayAsList.name())) {
			return;
		}
		if(eventType.equalsIgnoreCase(EmbeddableContentContainer.DisplayScheme.displayAsDetail.name())) {
			// set content display properties from properties
			ContentView contentWidget = (ContentView)widget;
			// The view's current values are the defaults. Numeric properties must parse as
			// integers or onEvent throws.
			String v = AppUtils.getPropertyOrDefault("z1.faq.content.top", String.valueOf(contentWidget.paddingTop), this.context);
			contentWidget.paddingTop = Integer.parseInt(v);
			v = AppUtils.getPropertyOrDefault("z1.faq.content.bottom", String.valueOf(contentWidget.paddingBottom), this.context);
			contentWidget.paddingBottom = Integer.parseInt(v);
			v = AppUtils.getPropertyOrDefault("z1.faq.content.left", String.valueOf(contentWidget.paddingLeft), this.context);
			contentWidget.paddingLeft = Integer.parseInt(v);
			v = AppUtils.getPropertyOrDefault("z1.faq.content.right", String.valueOf(contentWidget.paddingRight), this.context);
			contentWidget.paddingRight = Integer.parseInt(v);
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.background.color", contentWidget.backgroundColor, this.context);
			contentWidget.backgroundColor = v;
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.header.show", "false", this.context);
			Boolean showHeader = Boolean.parseBoolean(v);
			// This property can only switch the header on. A false or missing value leaves the
			// view's own setting.
			if(showHeader)
				contentWidget.showHeader = true;
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.header.height", String.valueOf(contentWidget.headerHeight), this.context);
			contentWidget.headerHeight = Integer.parseInt(v);
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.header.color", contentWidget.headerBackgroundColor, this.context);
			contentWidget.headerBackgroundColor = v;
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.header.fontFace", contentWidget.fontPath, this.context);
			contentWidget.fontPath = v;
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.header.fontSize", String.valueOf(contentWidget.titleTextSize), this.context);
			contentWidget.titleTextSize = Integer.parseInt(v);
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.header.fontColor", contentWidget.titleTextColor, this.context);
			contentWidget.titleTextColor = v;
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.button.close.text", contentWidget.closeButtonText, this.context);
			contentWidget.closeButtonText = v;
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.button.close.color", contentWidget.closeButtonTextColor, this.context);
			contentWidget.closeButtonTextColor = v;
			
			v = AppUtils.getPropertyOrDefault("z1.faq.content.button.close.size", String.valueOf(contentWidget.closeButtonTextSize), this.context);
			contentWidget.closeButtonTextSize = Integer.parseInt(v);
			
		}
	}

	@Override
	public final void onEvent(String type, String message) {
		// In ready mode entries load in place. Otherwise a click hands the entry to the container.
		if (this.isReady()) {
			if (type.equalsIgnoreCase("onclick")) {
				// Set before the task runs, because onPostExecute passes this strategy to the new
				// ContentView.
				strategy = Strategy.content;
				new ContentLoadTask(this).execute(message);
			} else if (type.equalsIgnoreCase("oncontentclose")) {
				this.contentId = null;
				strategy = Strategy.list;
				contentView = null;
			} else if (type.equalsIgnoreCase("onlistclose")) {
				faqJson = null;
				strategy = Strategy.none;
				FaqWidget widget = instance;
				// A sync that is pending or running is cancelled with interruption. A finished
				// task stays referenced, but the instance is dropped anyway.
				if(widget.syncTask != null) {
					if(widget.syncTask.getStatus() != AsyncTask.Status.FINISHED) {
						widget.syncTask.cancel(true);
						widget.syncTask = null;
					}
				}
				instance = null;
			}
		}
		else {
			// the message carries the FAQ entry
			contentId = message;
			// Set for every event type, so close events also pass through content before
			// resetState runs.
			strategy = Strategy.content;
			if (type.equalsIgnoreCase("onclick")) {
				if (this.container != null) {
					if (this.contentId != null) {
						JsonUtils jsonUtils = new JsonUtils();
						Map<String, Object> faqMap = jsonUtils.parseMap(this.contentId);
						faqMap.get("title");
						EmbeddableContentContainer.DisplayScheme scheme = EmbeddableContentContainer.DisplayScheme.displayAsDetail;
						// With a FaqContentContainer this starts a new Container activity that
						// carries the entry JSON.
						this.container.setUrl(this.contentId);
					}
				}
			} else if (type.equalsIgnoreCase("oncontentclose")) {
				this.resetState(message);
			} else if (type.equalsIgnoreCase("onlistclose")) {
				this.resetState(message);
			}
		}

	}

	private void resetState(String state) {
		// "content" returns to list mode. "list" clears the list JSON and the shared instance, and
		// any other string changes nothing.
		if ("content".equals(state)) {
			this.contentId = null;
			this.strategy = Strategy.list;
			this.contentView = null;
		} else if ("list".equals(state)) {
			this.faqJson = null;
			this.strategy = Strategy.none;
			instance = null;
		}
	}

	/**
	 * Container whose setUrl opens an entry in a new Container activity instead of loading it in
	 * place.
	 */
	static final class FaqContentContainer extends EmbeddableContentContainer<Container> {

		private Context context;

		public FaqContentContainer(Container container, EmbeddableContentContainer.DisplayScheme scheme, String message) {
			super(container, scheme, message);
			this.context = container;
		}

		@Override
		public final void setUrl(String message) {
			// open the FAQ entry in its own container activity
			Intent intent = new Intent(context, Container.class);
			// The "__message_" extra carries a JSON object with a type of "faq" and the entry as
			// message. "__strategy__" asks for content mode.
			Map<String, Object> map = new HashMap<>();
			map.put(Companion.MessageField.type.name(), "faq");
			map.put(Companion.MessageField.message.name(), message);
			JsonUtils jsonUtils = new JsonUtils();
			intent.putExtra("__message_", jsonUtils.toJson(map));
			intent.putExtra("__strategy__", Strategy.content.name());
			context.startActivity(intent);
		}

		@Override
		public final String getEmptyMessage() {
			return FaqWidget.emptyMessage;
		}
	}

	/**
	 * Loads an entry's document off the UI thread into owner.contentId, then builds and starts a
	 * ContentView on the UI thread.
	 */
	private static final class ContentLoadTask extends AsyncTask<String, Void, String> {

		private FaqWidget owner = null;

		protected final String doInBackground(String... params) {
			return this.loadContent(params);
		}

		protected final void onPostExecute(String result) {
			FaqWidget widget = owner;
			// By now contentId holds the network document, the cached content or the raw entry
			// JSON, whichever loadContent ended with.
			widget.contentView = new ContentView(widget.activity, "faq", widget.contentId, "null", widget.strategy);			
			widget.contentView.setReady(true);
			widget.contentView.setFinished(true);
			widget.contentView.messenger = widget;
			widget.contentView.onStart();
		}

		ContentLoadTask(FaqWidget widget) {
			this.owner = widget;
		}

		private String loadContent(String... params) {
			try {
				String faqInfo = params[0];

				FaqWidget widget = owner;
				JsonUtils jsonUtils = new JsonUtils();
				Map<String, Object> faqMap = jsonUtils.parseMap(faqInfo);
				String contentId = (String) faqMap.get("id");

				// try local cache in case no network connection or timeout
				// exception
				String filename = "faq." + contentId;
				// Fallback order is cached file content, then the clicked entry JSON. Example:
				// with no "faq.7" file, cachedContent stays the entry JSON.
				String cachedContent = faqInfo;
				try {
					Map<String, Object> cachedMap = StorageUtils.readMapFromFile(instance.context, filename);
					cachedContent = (String) cachedMap.get("content");
				} catch (Exception ex) {
				}

				// Offline, the cache is used without trying the network. Online, a response
				// replaces contentId, a null response leaves the entry JSON, and a UException
				// falls back to the cache.
				boolean noNet = !AppUtils.isNetworkConnected(widget.context);
				if (noNet)
					widget.contentId = cachedContent;
				else {
					try {
						String url = AppUtils.getKbDocUrl(contentId);
						String requestUrl = AppUtils.withSessionPrefix(url);
						String response = Session.getInstance().apiClient.get(requestUrl, 10000, 10000);
						if (response != null) {
							widget.contentId = response;
						}
					} catch (UException ex) {
						widget.contentId = cachedContent;
					}
				}

			} catch (Exception e) {
				// Any other failure, such as entry JSON that cannot be parsed, leaves the raw
				// entry as content.
				owner.contentId = params[0];
			}
			return null;
		}
	}

	/**
	 * Fetches the FAQ list into owner.faqJson in the background, then shows it when still in list
	 * mode.
	 */
	public static final class FaqListTask extends AsyncTask<Void, Void, String> {

		private FaqWidget owner = null;

		protected final String doInBackground(Void... params) {
			return this.fetchList();
		}

		protected final void onPostExecute(String result) {
			// After onlistclose the strategy is none, so a late result is not shown.
			if (owner.strategy == Strategy.list && owner.container != null) {
				owner.container.url = owner.faqJson;
				owner.container.showContent();
			}
		}

		public FaqListTask(FaqWidget widget) {
			this.owner = widget;
		}

		private String fetchList() {
			try {
				// Ready mode uses the stored sync state and may start a sync. Otherwise a plain
				// fetch fills faqJson only when the server reports an update.
				if (owner.isReady()) {
					// Reset here and set again only when offline or the request fails. When set,
					// the list is rebuilt from stored preferences below.
					owner.setFinished(false);
					
					String tsDevice = StorageUtils.getPreference(instance.context, "faqinfo", "ts_device");
					String faqs = StorageUtils.getPreference(instance.context, "faqinfo", "faqs");
				
					String status = StorageUtils.getPreference(instance.context, "faqinfo", "status");
					
					boolean noNet = !AppUtils.isNetworkConnected(owner.context);
					if (noNet) {
						owner.setFinished(true);
					}
					else {
						try {
							DeviceInfo2 deviceInfo = DeviceInfo2.getInstance();
							// ts_device is appended only after a sync has stored one, so the first
							// fetch asks for the full list.
							String endpoint = "/c3/api/v1/faq?os=" + deviceInfo.os + "&apikey=" + Session.getApiKey() + "&language="+deviceInfo.language;
							if (tsDevice != null) {
								endpoint += "&ts_device=" + tsDevice;
							}
							String url = AppUtils.withSessionPrefix(endpoint);
							Session session = Session.getInstance();
							String response = session.apiClient.get(url, 10000, 10000); 
							
							if(response != null) {	
								// The list stays empty unless "updated" is "yes" or "no".
								owner.faqJson = "[]";
								JsonUtils jsonUtils = new JsonUtils();
								Map<String, Object> faqMap = jsonUtils.parseMap(response);
								
								boolean doSync = false;
								
								String fKey = (String) faqMap.get("updated");
								
								if(fKey == null) {
									// When "updated" is missing, a sync runs if a device timestamp
									// exists or the stored status is not "done". It runs with a
									// null timestamp and the empty list, so FaqSyncTask deletes
									// every faq file.
									doSync = (tsDevice != null || status != null && !"done".equals(status)) ? true:false;
									tsDevice = null;
								} else {
									if("yes".equals(fKey)) { 
										// "yes" brings a new server timestamp and list, and a sync
										// always follows.
										tsDevice = (String) faqMap.get("ts_server");
										doSync = true;
										
										List<Map<String, String>> faqList = (List<Map<String, String>>)faqMap.get("faqs"); 
										jsonUtils = new JsonUtils();
										
										owner.faqJson = jsonUtils.toJson(faqList);
									}
									else if("no".equals(fKey)) {
										// Faq list has not changed; reuse the stored value
										owner.faqJson = faqs; 										
										if(!"done".equals(status)) {
											// previous sync did not complete
											doSync = true;
										}										
									}
								}
								
								if(doSync) {
									// A task runs once: a finished sync gets a new one.
									if(owner.syncTask == null || owner.syncTask.getStatus() == AsyncTask.Status.FINISHED) {
										owner.syncTask = new FaqSyncTask(owner);
										owner.syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tsDevice, owner.faqJson);
									}
								}
							}		
							
						} catch (UException ex) {
							owner.setFinished(true);
						}
						
					}
					
					if(owner.isFinished()) {
						// keep only the text entries of the stored list
						List<Map<String, String>> faqArray = new ArrayList<>();
						// faqs was read before the request, so this is the list saved when the
						// last sync started. Example: a stored list with one text and one other
						// entry yields a one-entry list, and no stored list yields "[]".
						if(faqs != null) {
							JsonUtils jsonUtils = new JsonUtils();
							@SuppressWarnings("unchecked")
							List<Map<String, String>> faqList = (List<Map<String, String>>) jsonUtils.parseObject(faqs, ArrayList.class);
							for(Map<String, String> faqMap : faqList) {
								if("text".equals(faqMap.get("contentType"))) {
									faqArray.add(faqMap);
								}
							}							
						}
						JsonUtils jsonUtils = new JsonUtils();
						owner.faqJson = jsonUtils.toJson(faqArray);						
					}
					
				} else {
					// Not-ready mode sends no device timestamp and passes 0 for both timeouts.
					// faqJson keeps its earlier value unless "updated" is "yes".
					DeviceInfo2 deviceInfo = DeviceInfo2.getInstance();
					String endpoint = "/c3/api/v1/faq?os=" + deviceInfo.os + "&apikey=" + Session.getApiKey() + "&language=" + deviceInfo.language;
					String url = AppUtils.withSessionPrefix(endpoint);
					Session session = Session.getInstance();
					String response = session.apiClient.get(url, 0, 0);
					if(response != null) {
						JsonUtils jsonUtils = new JsonUtils();
						Map<String, Object> faqMap = jsonUtils.parseMap(response);
						String fKey = (String) faqMap.get("updated");
						if("yes".equals(fKey)) {
							Object entry = faqMap.get("faqs");
							jsonUtils = new JsonUtils();
							owner.faqJson = jsonUtils.toJson(entry);
						}
					} 
				}
			} catch (Exception e) {
			}

			return null;
		}

	}

}
