/*
 * Turns push intents into notifications. A dismiss action cancels every notification. A GCM data
 * message has its "message" extra parsed as JSON; the SDK is started from the manifest if needed,
 * and a click intent carrying a deep link is built. An image or a text notification is then posted
 * and the action reported as reached. Every path, including a thrown error, ends by releasing the
 * wake lock taken by PNBroadcastReceiver.
 */
package app.sdk.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.sdk.SdkEntry;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.widget.Companion;
import app.widget.DeepLinkHandler;

public class PNIntentService extends IntentService
{
	public PNIntentService()
	{
		super("PNIntentService");
	}



	@SuppressWarnings("deprecation")
	@Override
	protected void onHandleIntent(Intent intent)
	{
		try
		{
			// The dismiss action clears all notifications.
			String actionResponse = intent.getAction();
			// The action is dereferenced directly, so an intent without one throws into the outer
			// catch, and the finally block still releases the wake lock.
			if(actionResponse.equals("z1.push.DISMISS"))
			{
				NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notifier.cancelAll();
				return;
			}
			Bundle bundle = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			String messageType = gcm.getMessageType(intent);
			// Empty extras, send errors and deleted-message notices produce nothing; only regular
			// messages go further.
			if(!bundle.isEmpty() && !GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType) && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
				if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
				{
					// The "message" extra carries the whole payload as JSON text, from which
					// __link, actionId, z1image, action and the nested data map are read below.
					String pushNotification = String.valueOf(bundle.get("message"));
					JsonUtils utils = new JsonUtils();
					@SuppressWarnings("unchecked")
					Map<String, Object> data = JsonUtils.parseMap(pushNotification);
					if(data != null)
					{
						String link = (String) data.get("__link");
						String argActionId = (String) data.get("actionId"); // this maps to backend field as-is.

						// Deep link scheme not configured yet: initialize the SDK from the manifest.
		                if(DeepLinkHandler.scheme.equalsIgnoreCase(DeepLinkHandler.pushScheme))
		                {
		                    // Reached only while pushScheme still equals scheme, ignoring case;
		                    // the api key then comes from the manifest entry z1.apikey.
		                    String apiKey = AppUtils.getManifestMetaData(getApplicationContext(), "z1.apikey");
		                    if (apiKey != null)
		                    {
		                        SdkEntry.init(apiKey, getApplicationContext());
								String scheme = AppUtils.getManifestMetaData(getApplicationContext(), "z1.deeplink.scheme");
								// Set here as well because init returns before touching pushScheme
								// once the SDK has been shut down.
								if(scheme != null) DeepLinkHandler.pushScheme = scheme + "://";
		                    }
		                }

						// Setup return intent for click action on a push message.
						PendingIntent contentIntent;
						Intent returnIntent = new Intent(Intent.ACTION_VIEW);
						if(link != null && !link.isEmpty())
						{
							Map<String, Object> msg = new HashMap<String, Object>();
							msg.put(Companion.MessageField.type.name(), Companion.WidgetType.deeplink.name());
							// replace swaps every occurrence of scheme, not only the prefix, so
							// scheme + "page" becomes pushScheme + "page".
							if(link.startsWith(DeepLinkHandler.scheme))
							{
								link = link.replace(DeepLinkHandler.scheme, DeepLinkHandler.pushScheme);

								msg.put(Companion.MessageField.message.name(), link); // as mimic from socket message.
								returnIntent.putExtra("__message_", utils.toJson(msg));
								returnIntent.putExtra("__actionId_", argActionId);
								returnIntent.setData(Uri.parse(link));
							}
							else
							{
								// Other links are appended unencoded as the target query value,
								// and the replace below also rewrites any scheme text inside that
								// target.
								link = "z1://interactedWithPush".concat("?target=").concat(link);
								link = link.replace(DeepLinkHandler.scheme, DeepLinkHandler.pushScheme);

								msg.put(Companion.MessageField.message.name(), link); // as mimic from socket message.
								returnIntent.putExtra("__message_", utils.toJson(msg));
								returnIntent.putExtra("__actionId_", argActionId);
								returnIntent.setData(Uri.parse(link));
							}
						}
						else
						{
							// Without a link the click still carries the interactedWithPush URL,
							// after the same scheme replacement as the other branches.
							link = "z1://interactedWithPush";
							link = link.replace(DeepLinkHandler.scheme, DeepLinkHandler.pushScheme);

							Map<String, Object> msg = new HashMap<String, Object>();
							msg.put(Companion.MessageField.type.name(), Companion.WidgetType.deeplink.name());
							msg.put(Companion.MessageField.message.name(), link); // as mimic from socket message.
							// __message_ holds the JSON {type: deeplink, message: link} and
							// __actionId_ the actionId, which may be null.
							returnIntent.putExtra("__message_", utils.toJson(msg));
							returnIntent.putExtra("__actionId_", argActionId);
							returnIntent.setData(Uri.parse(link));
						}
						int requestCode = 0x10000000;
						// With a fixed request code, FLAG_CANCEL_CURRENT cancels the previous
						// push's pending intent, just as notification id 1 replaces the previous
						// notification, so only the newest click target stays live.
						contentIntent = PendingIntent.getActivity(this, requestCode, returnIntent, PendingIntent.FLAG_CANCEL_CURRENT);

						// Image notification when the payload carries an image.
						boolean pushImage = data.containsKey("z1image");
						if(pushImage)
						{
							@SuppressWarnings("unchecked")
							Map<String, Object> push = (Map<String, Object>)data.get("data");
							String actionId = (String) data.get("actionId");
							String large = (String) data.get("z1image");
							String action = (String) data.get("action");
							Bitmap bitmap = null;
							try
							{
								// Downloads on the service's worker thread; a bad or missing URL,
								// a network error or undecodable data leaves bitmap null and falls
								// back to the text notification.
								URL url = new URL(large);
								InputStream input = (InputStream) url.getContent();
								bitmap = BitmapFactory.decodeStream(input);
								input.close();
							}
							catch (IOException e)
							{
								e.printStackTrace();
								bitmap = null;
							}
							catch(Throwable t)
							{
								t.printStackTrace();
								bitmap = null;
							}

							if(bitmap == null)
							{
								// Fall back to a text notification.
								showNotification(contentIntent, data);
							}
							else
							{
								NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
								String message = (String) push.get("message");
								String title = (String) push.get("title");
								if(title == null) title = "Message: ";
								Integer icon = getNotificationIcon();
								NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
					            style.setBigContentTitle(title);
					            style.setSummaryText(message);
					            style.bigPicture(bitmap);

								NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
										.setSmallIcon(icon.intValue())
										.setAutoCancel(true)
										.setContentTitle(title)
										.setContentText(message)
										.setStyle(style);
								builder.setContentIntent(contentIntent);

								// Perform action handler.
								if(action != null)
								{
									// The handler runs only when the payload names an action, and
									// it receives nothing from the payload.
									runActionHandler();
								}

								// Sound: default, or a raw resource named by the payload without its extension.
								String soundFile = (String) push.get("sound");
								if(soundFile == null) soundFile = "default";
								int index = soundFile.indexOf('.');
								if(index != -1) soundFile = soundFile.substring(0, index);
								if("default".equalsIgnoreCase(soundFile))
								{
									builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
								}
								else
								{
									// For example "chime.mp3" is looked up as raw/chime;
									// getIdentifier returns 0 when no such resource exists, which
									// selects the default sound.
									Integer alertId = getResources().getIdentifier("raw/" + soundFile, null, getPackageName());
									if(alertId == 0)
									{
										builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
									}
									else
									{
										try
										{
											builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + alertId));
										}
										catch (Exception e)
										{
											builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
										}
									}
								}
								notifier.notify(1, builder.build());
								// Reported only after posting; when the download fails,
								// showNotification reports instead.
								reportAction(actionId, "reached");
							}
						}
						else
						{
							// Here is the native/text notification contentIntent.
							showNotification(contentIntent, data);
						}
					}
				}
			}

		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		finally
		{
			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}
	}

	/**
	 * Posts a big-text notification built from the nested data map, with the same title default,
	 * icon, action handler and sound rules as the image path, then reports the action as reached.
	 * The data map must be present, or push.get throws into the caller's catch.
	 */
	@SuppressWarnings("unchecked")
	private void showNotification(PendingIntent contentIntent, Map<String, Object> data)
	{
		Map<String, Object> push = (Map<String, Object>) data.get("data");
		String action = (String) data.get("action");
		String actionId = (String) data.get("actionId");
		NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		String message = (String) push.get("message");
		String title = (String) push.get("title");
		if(title == null) title = "Message: ";
		Integer icon = getNotificationIcon();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(icon.intValue())
				.setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setAutoCancel(true);
		builder.setContentIntent(contentIntent);

		// Perform action handler.
		if(action != null) runActionHandler();

		// Sound: default, or a raw resource named by the payload without its extension.
		String soundFile = (String) push.get("sound");
		if(soundFile == null) soundFile = "default";
		int index = soundFile.indexOf('.');
		if(index != -1) soundFile = soundFile.substring(0, index);
		// The extension is already stripped, so "default.wav" also picks the system sound.
		if("default".equalsIgnoreCase(soundFile))
		{
			builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		}
		else
		{
			Integer alertId = getResources().getIdentifier("raw/" + soundFile, null, getPackageName());
			if(alertId == 0)
			{
				builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			}
			else
			{
				try
				{
					builder.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + alertId));
				}
				catch (Exception e)
				{
					builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
				}
			}
		}

		notifier.notify(1, builder.build());
		reportAction(actionId, "reached");
	}


	/**
	 * Uses the icon SdkEntry.registerPush stored in shared data when it is set and non-zero,
	 * otherwise the z1.push.icon meta-data integer, otherwise the system upload icon. A missing
	 * meta-data bundle throws inside the try and keeps the default; a stored value that is not an
	 * Integer throws a ClassCastException to the caller.
	 */
	private Integer getNotificationIcon()
	{
		// Lookup icon.
		Object pushIcon = AppUtils.getSharedData().get("push.notification.icon");
		Integer icon = android.R.drawable.ic_menu_upload;
		if(pushIcon == null || pushIcon.equals(0))
		{
			// Lookup from the manifest meta-data "z1.push.icon".
			try
			{
				ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
				Bundle bundle = ai.metaData;
				icon = bundle.getInt("z1.push.icon");
				"Got icon from AndroidManifest: ".concat(icon.toString());
				// getInt returns 0 for a missing key, which maps back to the default icon.
				if(icon == 0) icon = android.R.drawable.ic_menu_upload;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			icon = (Integer) pushIcon;
			StringBuilder sb = new StringBuilder();
			sb.append("Found Icon").append(icon);
		}
		return icon;
	}



	/**
	 * Loads the class named by the meta-data key z1.push.action.handler and creates it through its
	 * no-argument constructor; the instance is not kept, so any work has to happen in that
	 * constructor. A missing bundle, key or class, or a failing constructor, is logged and
	 * ignored.
	 */
	private void runActionHandler()
	{
		// Instantiate the action handler class named in the manifest meta-data.
		try
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			if(bundle.containsKey("z1.push.action.handler"))
			{
				String actionHandlerClassName = bundle.getString("z1.push.action.handler");
				if(actionHandlerClassName != null)
				{
					Class<?> c = getClassLoader().loadClass(actionHandlerClassName);
					c.newInstance();
					getApplicationContext();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}



	////////////////////////////////////////////////////////////////////
	//
	//	Action HTTP Reporting
	//
	////////////////////////////////////////////////////////////////////

	private static void reportAction(String actionId, String state)
	{
		// Adds the action id, which may be null, and the given state to the device info map, then
		// hands the map to AppUtils.sendActionResponse.
		Map<String, Object> payload = AppUtils.getDeviceInfo();
		payload.put("actionId", actionId);
		payload.put("actionState", state);
		"Action Response Payload: ".concat(String.valueOf(payload));
		AppUtils.sendActionResponse(payload);
	}
}
