package app.sdk;

import android.app.Activity;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.sdk.push.PushRegistry;
import app.util.AppUtils;
import app.widget.Companion;
import app.widget.DeepLinkHandler;
import app.widget.EmbeddableContentContainer;
import app.widget.FaqWidget;
import app.widget.WidgetListener;
import app.widget.chat.ChatController;
import m.z1.widget.content.ContentView;

public final class SdkEntry
{
	public static SdkHandler handler;
	public static WidgetListener widget;
	private static Context appContext = null;
	private static boolean ready = false;
	private static boolean closed = false;


	/////////////////////////////////////////////////
	//
	//	Init, Startup and Initialization
	//
	/////////////////////////////////////////////////

	/**
	 * Initializes the SDK.
	 * @param apiKey
	 *            The Api Key
	 * @param context
	 *            The Application or Activity Context
	 */
	public static void init(String apiKey, Context context)
	{
		if(closed) return;
		try
		{
	    	// Store basic device and build info.
	        DeviceInfo2.init(context);

			// Store apikey and app context.
	        Session.setApiKey(apiKey);
	        // The server's address may be set in the manifest meta-data.
	        String setting;
	        if((setting = AppUtils.getManifestMetaData(context, "z1.host")) != null) HttpClient.host = setting;
	        if((setting = AppUtils.getManifestMetaData(context, "z1.protocol")) != null) HttpClient.protocol = setting;
	        if((setting = AppUtils.getManifestMetaData(context, "z1.ws.scheme")) != null) SocketManager.secureScheme = setting;
	        if((setting = AppUtils.getManifestMetaData(context, "z1.ws.host")) != null) SocketManager.wsHost = setting;
	        Session.init(context);
	        appContext = context;

	        // Setup a new session origin.
			if(!closed)
			{
				try
				{
					Session session = Session.getInstance();
		    		if(session.originReady)
		    		{
		    			session.originReady = false;
		    		}
		    		Session.originId = UUID.randomUUID().toString();
		    		session.createOriginIdIfNeeded();
					Companion.setOriginId(Session.originId);
				}
				catch (Exception e)
				{
					e.getMessage();
					e.printStackTrace();
				}
			}

			// Attach the session and connect.
    		Session session = Session.getInstance();
    		SocketManager.getInstance().session = session;
    		if(session.connecting)
    		{
    			// Wait until a connection in progress releases its lock.
    			synchronized(session.connectLock) {}
    		}
    		if(session.retryCount.get() <= 1)
    		{
    			session.retryCount.getAndAdd(1);
    			session.connected = false;
    			session.connect();
    		}

        	// Register as on-the-fly communications channel.
        	Companion.register();


        	// Setup deeplinking
			String scheme = AppUtils.getManifestMetaData(context, "z1.deeplink.scheme");
			if(scheme != null)
			{
				scheme.equalsIgnoreCase("http");
				try
				{
					DeepLinkHandler.pushScheme = scheme + "://";
				}
				catch (Exception e)
				{
					e.getMessage();
					e.printStackTrace();
				}
			}
		}
		catch (Exception e2)
		{
			e2.getMessage();
			e2.printStackTrace();
		}
	}



	/////////////////////////////////////////////////
	//
	//	User ID
	//
	/////////////////////////////////////////////////

	/**
	 * Sets the user id and reconnects the session when it changes.
	 * @param userId
	 *            The userId of the user of the device
	 */
	public static void setUserId(String userId)
	{
		if(closed) return;
		try
		{
			Session session = Session.getInstance();
			if(userId != null && !userId.isEmpty() && !userId.equals(session.connectId))
			{
				session.connectId = userId;
				if(session.connecting)
				{
					// Wait until a connection in progress releases its lock.
					synchronized(session.connectLock) {}
				}
				if(session.retryCount.get() <= 1)
				{
					session.retryCount.getAndAdd(1);
					session.connected = false;
					session.connect();
				}
			}
		}
		catch (Exception e)
		{
			e.getMessage();
			e.printStackTrace();
		}
	}



	/////////////////////////////////////////////////
	//
	//	Custom and Inboxed Events
	//
	/////////////////////////////////////////////////

	/**
	 * Tracks a custom event.
	 *
	 * @param event
	 *            Event Name
	 * @param data
	 *            Event data
	 */
	public static void trackEvent(String event, Map<String, Object> data)
	{
		if(closed) return;
		Session session = Session.getInstance();
		try
		{
			session.trackEvent(event, data);
		}
		catch (Exception e)
		{
			e.getMessage();
			e.printStackTrace();
		}
	}


	/**
	 * Shows the inbox.
	 */
	public static void openInbox()
	{
		if(closed) return;
		try
		{
			ChatController.getInstance(appContext).sendToContainer(ChatController.Type.inbox, new HashMap<String, Object>());
		}
		catch (Exception e)
		{
			e.getMessage();
			e.printStackTrace();
		}
	}


	/**
	 * Shows the chat subject view.
	 */
	public static void openChatSubject()
	{
		if(closed) return;
		try
		{
			ChatController.getInstance(appContext).sendToContainer(ChatController.Type.chatSubject, new HashMap<String, Object>());
		}
		catch (Exception e)
		{
			e.getMessage();
			e.printStackTrace();
		}
	}



	/////////////////////////////////////////////////
	//
	//	Engagement Widgets
	//
	/////////////////////////////////////////////////

	/**
	 * Displays the FAQ view in the given container.
	 *
	 * @param view EmbeddableContentContainer
	 */
	public static FaqWidget showWidget(EmbeddableContentContainer<? extends Activity> view)
	{
		if(closed) return null;
		FaqWidget widget = null;
		try
		{
			Companion.WidgetType type = Companion.WidgetType.faq;

			// Prepare and select the widget.
			FaqWidget attached = FaqWidget.attach(view, ContentView.Strategy.list);

			// The list strategy fetches its content first.
			if(ContentView.Strategy.list == attached.strategy)
			{
				new FaqWidget.FaqListTask(attached).execute();
			}
			else
			{
				if(attached.container != null)
					attached.container.showContent();
			}
			widget = attached;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return widget;
	}



	/////////////////////////////////////////////////
	//
	//	Push Registration
	//
	/////////////////////////////////////////////////

	public static void registerPush(String pushSenderId, Integer icon)
	{
		if(closed) return;
		try
		{
			String iconId = icon.toString();
			"Using push notification icon: ".concat(iconId);
			AppUtils.getSharedData().put("push.notification.icon", icon);
			if(pushSenderId != null && !pushSenderId.isEmpty())
			{
				PushRegistry registry = PushRegistry.getInstance();
				"PushSdk: Is Push registered? ".concat(String.valueOf(registry.isRegistered()));
				if(!registry.isRegistered() && pushSenderId != null)
				{
					registry.apiKey = pushSenderId;
					new PushRegistry.RegisterTask(registry).execute();
				}
			}
		}
		catch (Exception e)
		{
			e.getMessage();
			e.printStackTrace();
		}
	}


	public static void shutdown()
	{
		closed = true;
	}
}
