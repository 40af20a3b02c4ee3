/*
 * Keeps the SDK's single session: it connects to the service with the api key, queues tracked
 * events and sends them in batches. connect hands the key to a background AsyncHandler task. There
 * handleConnect fetches profile data and geofence config, asks for an origin id and then pokes
 * SocketManager. trackEvent adds an event to pendingEvents and, while retryCount is zero, asks
 * SocketManager to connect; SocketManager calls flush once the socket is open or already up. flush
 * tags every queued event with profile, token and device data and posts them as one JSON array,
 * but only after the origin id request has returned.
 */
package app.sdk;

import android.content.Context;
import android.location.Geocoder;
import android.os.AsyncTask;

import app.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class Session implements EventFlusher {
	private static Session instance;
	volatile boolean connecting;
	/**
	 * Set on the UI thread when the origin id post returns; flush holds events back until then.
	 */
	volatile boolean originReady;
	public String profileId;
	public HttpClient apiClient;
	private String deviceId;
	private boolean firstTimeUser;
	private String userId;

	/**
	 * Runs the connect, originId, event push and close commands in the background.
	 */
	private static final class AsyncHandler  extends AsyncTask {
		enum Command {
			connect,
			createOriginId,
			pushEvent,
			tagEvent,
			flush,
			close
		}

		@Override
		protected final Object doInBackground(Object... objects) {
			// execute is given a String[] as its varargs array, so the cast back succeeds.
			return runCommand((String[]) objects);
		}

		@Override
		protected final void onPostExecute(Object result) {
			String command = (String) result;
			if (command != null && command.equalsIgnoreCase(Command.createOriginId.name())) {
				Session session = getInstance();
				if (!session.originReady) {
					session.originReady = true;
				}
			}
		}
		
		private AsyncHandler(){}

		/**
		 * params[0] is a Command name and the rest are its arguments. Any exception, including an
		 * unknown name, is printed and null is returned, so onPostExecute does nothing. Commands
		 * with no branch here, tagEvent and flush, also return null.
		 */
		private static String runCommand(String... params) {
			String result = null;
			try {
				String command = params[0];
				Session session = getInstance();
				HttpClient apiClient = getInstance().apiClient;
				Command commandCode = AsyncHandler.Command.valueOf(command);
				if (commandCode == Command.connect) {
					session.handleConnect(params[1]);
					result = Command.connect.name();
				}else if (commandCode == Command.createOriginId) {
					String originId = params[1];
					String profileId = params[2];
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("originId", originId);
					map.put("profileId", profileId);
					// If this post throws, result stays null and originReady is not set.
					apiClient.postParams("c3/api/v1/originId", map);
					result = Command.createOriginId.name();
				}else if(commandCode == Command.pushEvent){
					String body = params[1];
					apiClient.postBody("c3/api/v1/event", body);
					result = Command.pushEvent.name();
				}else if(commandCode == Command.close){
					// A null scheduler skips both the appExit event and the shutdown.
					if(session.scheduler!=null && !closed){
						session.trackEvent(SystemEvent.appExit.name(), new HashMap<String, Object>());
						session.scheduler.shutdown();
						closed = true;
					}
					result = Command.close.name();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	/**
	 * The names double as the JSON keys written into events and the device profile.
	 */
	enum ReqFields {
		z1SDKVersion, profileId, config, firstTimeUser, device_id, id, model, os, os_version, version, language, country, wstoken, tz, resolution, devicetype, _z1_loc
	}

	enum SystemEvent {
		appStart, appNotResponding, appExit
	}

	static String originId;
	static boolean debugEnabled;
	/**
	 * Set by the close command so appExit is tracked and the scheduler shut down at most once.
	 */
	static boolean closed;
	/**
	 * appStart is queued at most once per process.
	 */
	private static boolean appStartSent;
	/**
	 * Static, so "&loadConfig" is added to the first connect URL only; it is set before the
	 * request, so a request that returns null does not ask again.
	 */
	private static boolean configLoaded;
	protected static Context appContext;
	public String connectId;
	private Map<String, Object> customParams;
	private static String apiKey;
	private static String wsToken;
	private Map<String, Object> deviceProfile;

	/**
	 * Guards pendingEvents; flush holds it while decorating and serialising the queue.
	 */
	Object eventLock = new Object();
	/**
	 * flush clears a value of 1; above 1, flush resets it and reconnects; trackEvent only pokes
	 * the socket while it is 0.
	 */
	AtomicInteger retryCount;
	AtomicBoolean pushing;
	private List<Map<String, Object>> pendingEvents;
	/**
	 * Written inside connectLock by handleConnect; connect clears it before queuing a new connect.
	 */
	volatile Boolean connected;
	final Object connectLock = new Object();
	ScheduledExecutorService scheduler;

	static {
		instance = new Session();
		debugEnabled = false;
		closed = false;
		appStartSent = false;
		configLoaded = false;
		appContext = null;
		apiKey = null;
		wsToken = null;
		originId = null;
	}

	public static Session getInstance() {
		return instance;
	}
	
	private Session() {	
		this.connecting = false;
		this.originReady = false;
		this.profileId = null;
		this.retryCount = new AtomicInteger(0);
		this.pushing = new AtomicBoolean(false);
		this.pendingEvents = new ArrayList<Map<String, Object>>();
		this.connected = false;
		this.scheduler = null;
		this.apiClient = new HttpClient();
		this.connectId = null;
		this.deviceId = null;
		this.deviceProfile = new HashMap<String, Object>(10);
		this.customParams = new HashMap<String, Object>(10);
		this.firstTimeUser = true;
		this.userId = null;
	}

	public static String getBaseUrl(){
		if (!HttpClient.host.startsWith("http")) {
			return HttpClient.protocol + HttpClient.host;
		}
		return HttpClient.host;
	}
	
	/**
	 * A key of the form sub@rest points HttpClient.host at sub.sdkservice.example, e.g. demo@k1
	 * gives demo.sdkservice.example. localhost before the '@', or no '@', leaves the host
	 * unchanged. The full key is stored either way, and a null key throws at indexOf.
	 */
	static void setApiKey(String key) {
		int t = key.indexOf('@');
		if (t != -1) {
			String subdomain = key.substring(0, t);
			if(!subdomain.equalsIgnoreCase("localhost")){
				HttpClient.host = subdomain + ".sdkservice.example";
			}
		}
		Session.apiKey = key;
	}

	public static String getApiKey() {
		return apiKey;
	}

	protected static void init(Context context) {
		appContext = context;
	}

	/**
	 * connecting blocks repeat calls until the queued connect starts, or flush resets it after retries.
	 */
	final void connect() {
		if (!connecting) {
			connected = false;
			String key = apiKey;
			if (key == null) {
				System.out.println("Api key is not set.");
				return;
			}
			// Set before the task runs, as the task clears it when it starts.
			connecting = true;
			new AsyncHandler().execute(new String[]{AsyncHandler.Command.connect.name(), key});
		}
	}

	@Override
	public final void flush() {
		// With more than one retry recorded, flush starts over with a fresh connect instead of
		// sending; clearing connecting lets connect run even if an earlier one is still pending.
		if (retryCount.get() > 1) {
			retryCount.set(0);
			connecting = false;
			connect();
			return;
		}
		retryCount.compareAndSet(1, 0);
		// appStart needs both the origin id and a profile id from the connect response.
		if (!appStartSent && originId!=null && profileId!=null) {
			Map<String, Object> eventData = new HashMap<String, Object>();
			eventData.put("event", SystemEvent.appStart.name());
			if (originId != null) {
				eventData.put("_z1_origin", originId);
			}
			synchronized (eventLock) {
				pendingEvents.add(eventData);
			}
			appStartSent = true;
		}
		// Events stay queued until the origin id request has returned; they are then sent on a
		// later flush.
		if (!pendingEvents.isEmpty() && originReady) {
			// Tells trackEvent a batch is being built; cleared once the queue has been serialised.
			pushing.set(true);
			String data = null;
			synchronized (eventLock) {
				DeviceInfo2 deviceInfo = DeviceInfo2.getInstance();
				deviceProfile.put(ReqFields.device_id.name(), deviceInfo.deviceId);
				deviceProfile.put(ReqFields.model.name(), deviceInfo.model);
				deviceProfile.put(ReqFields.os.name(), deviceInfo.os);
				deviceProfile.put(ReqFields.os_version.name(), deviceInfo.osVersion);
				deviceProfile.put(ReqFields.language.name(), deviceInfo.language);
				deviceProfile.put(ReqFields.country.name(), deviceInfo.country);
				deviceProfile.put(ReqFields.tz.name(), deviceInfo.timezone);
				deviceProfile.put(ReqFields.devicetype.name(), deviceInfo.isPhone ? "phone" : "tablet");
				deviceProfile.put(ReqFields.resolution.name(), deviceInfo.resolution);
				deviceProfile.put(ReqFields.firstTimeUser.name(), firstTimeUser);
				deviceProfile.put(ReqFields._z1_loc.name(), DeviceInfo2.getOriginId());

				// Each event gets the profile id, the token if known, the device profile and the
				// SDK version before the whole list becomes one JSON array.
				for (Map<String, Object> event : pendingEvents) {
					event.put(ReqFields.profileId.name(), profileId);
					if (wsToken != null) {
						event.put(ReqFields.wstoken.name(), wsToken);
					}
					event.put("z1_profile", deviceProfile);
					event.put(ReqFields.z1SDKVersion.name(), "2.8.0");
				}

				data = new JsonUtils().toJson(pendingEvents);
				// Cleared inside the lock, so events added later wait for the next flush.
				pendingEvents.clear();
				pushing.set(false);
			}
			// Sent outside the lock; a failed post is only printed, and the cleared events are not
			// queued again.
			new AsyncHandler().execute(new String[]{AsyncHandler.Command.pushEvent.name(), data});
		}
	}

	final void trackEvent(String event, Map<String, Object> data) {
		// Entering the empty block waits until a flush holding eventLock has finished with the
		// queue.
		if (pushing.get()) {
			synchronized (eventLock) {
			}
		}
		pushing.set(true);
		// The caller's map is changed in place and later sent as is.
		data.put("event", event);
		if (originId != null) {
			data.put("_z1_origin", originId);
		}
		synchronized (eventLock) {
			pendingEvents.add(data);
		}
		// Double-checked on retryCount so only one caller at a time pokes the socket;
		// SocketManager.peekInstance returns null until SocketManager.getInstance has run.
		if (retryCount.get() == 0) {
			synchronized (retryCount) {
				if (retryCount.get() == 0) {
					SocketManager socketManager = SocketManager.peekInstance();
					socketManager.connect();
				}
			}
		}
	}

	static void setWsToken(String wsToken) {
		Session.wsToken = wsToken;
	}

	public static String getWsToken() {
		return wsToken;
	}

	/**
	 * Runs on the AsyncHandler thread; the double check on connected inside connectLock lets only
	 * one task fetch while the others return at once.
	 */
	final void handleConnect(String apiKey) {
		// A connect asked for from here on runs again after this one.
		connecting = false;
		try {
			if (!connected) {
				synchronized (connectLock) {
					if (!connected) {
						apiClient.headers.put("apikey", apiKey);
						DeviceInfo2 deviceInfo = DeviceInfo2.getInstance();
						String connectUrl = "c3/api/v1/connect/";
						// Kept to compare against connectId after the request.
						String requestedId = connectId;
						if(connectId == null) {
							connectUrl += deviceInfo.deviceId;
						}else{
							connectUrl += connectId;
						}
						// With connectId null, deviceId d1 and customParams {src=ad}, the first
						// call builds c3/api/v1/connect/d1?deviceId=d1&src=ad&loadConfig.
						connectUrl+="?deviceId="+deviceInfo.deviceId;
						if(!customParams.isEmpty()){
							for(Map.Entry<String, Object> i: customParams.entrySet()){
								connectUrl+="&"+i.getKey()+"="+i.getValue();
							}
							// Custom params are sent once and then dropped.
							customParams.clear();
						}
						if(!configLoaded){
							connectUrl += "&loadConfig";
							configLoaded = true;
						}
						// A null response leaves every field unchanged.
						String res = apiClient.get(connectUrl, 0,0);
						if (res != null) {
							JsonUtils jp = new JsonUtils();
							Map<String, Object> map = jp.parseMap(res);
							String profileId = (String) map.get(ReqFields.profileId.name());
							Boolean firstTimeUser = (Boolean) map.get(ReqFields.firstTimeUser.name());
							String userId = (String) map.get(ReqFields.id.name());
							// Each field keeps its value from the previous connect when the
							// response omits it.
							if (profileId != null) {
								this.profileId = profileId;
							}
							if(firstTimeUser != null){
								this.firstTimeUser = firstTimeUser;
							}
							if(userId != null){
								this.userId = userId;
							}
							if(map != null && map.containsKey(ReqFields.config.name())){
								DeviceGeoFence deviceGeo = DeviceGeoFence.getInstance();
								// Fills DeviceGeoFence's static context, config and geocoder,
								// which registerGeofences and onConnected read.
								deviceGeo.appContext = appContext;
								deviceGeo.config = (Map<String, Object>) map.get(ReqFields.config.name());
								deviceGeo.geocoder = new Geocoder(deviceGeo.appContext, Locale.getDefault());
								// Geofences are registered only when the config holds a geofence
								// list.
								if(deviceGeo.config!=null && deviceGeo.config.containsKey(DeviceGeoFence.ConfigFields.geofence.name())){
									deviceGeo.registerGeofences((ArrayList<Map<String, Object>>) deviceGeo.config.get(DeviceGeoFence.ConfigFields.geofence.name()));
								}
							}
							// Set only after a non-null response, so a null response leaves the
							// next connect free to retry; a user id set meanwhile gets its own connect.
							connected = requestedId == connectId;
							createOriginIdIfNeeded();
							// Opens or reuses the web socket; SocketManager flushes the queue once
							// it is up.
							SocketManager socketManager = SocketManager.peekInstance();
							socketManager.connect();
						}
					}
				}
			}
		} catch (InvalidApiKeyException iakex) {
			iakex.printStackTrace();
		} catch (ConnectionException cex) {
			cex.printStackTrace();
		} catch (Throwable th) {
			th.printStackTrace();
		}

	}

	/**
	 * Asks for an origin id only while none is confirmed, a profile id is known and the server's
	 * user id matches the device id or connectId, ignoring case. AsyncHandler then sets
	 * originReady when the post returns; until then each connect may send the request again.
	 */
	final void createOriginIdIfNeeded() {
		if (!originReady) {
			deviceId = DeviceInfo2.getInstance().deviceId;
			if (!originReady && profileId!=null && ((deviceId!=null && deviceId.equalsIgnoreCase(userId)) || (connectId!=null && connectId.equalsIgnoreCase(userId)))) {
				new AsyncHandler().execute(new String[]{AsyncHandler.Command.createOriginId.name(), originId, profileId});
			}
		}
	}

}
