package app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import app.util.AppUtils;

/**
 * Follows a link in the SDK's scheme (z1://) or in the app's push scheme (the manifest's
 * z1.deeplink.scheme). A push's "interactedWithPush" link reports the push as interacted and opens
 * its target, or the app when it has none; any other deep link goes to the app's own activity for
 * the push scheme.
 */
public final class DeepLinkHandler {

	public static String scheme = "z1://";
	public static String pushScheme = scheme;

	public BaseWidget listener = null;
	private final String url;
	private final String actionId;
	private final Activity activity;

	public DeepLinkHandler(String url) {
		this(url, null, null);
	}

	public DeepLinkHandler(String content, String actionId, Activity activity) {
		this.url = content;
		this.actionId = actionId;
		this.activity = activity;
	}

	public final boolean isDeepLink() {
		if (url == null)
			return false;
		String link = url.toLowerCase();
		return link.startsWith(scheme.toLowerCase()) || link.startsWith(pushScheme.toLowerCase());
	}

	public final void handle() {
		Context context = activity != null ? activity : listener.context;
		if (actionId != null) {
			final Map<String, Object> payload = AppUtils.getDeviceInfo();
			payload.put("actionId", actionId);
			payload.put("actionState", "interacted");
			new Thread() {
				@Override
				public void run() {
					try {
						AppUtils.sendActionResponse(payload);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}

		Uri uri = Uri.parse(url);
		String target = uri.isHierarchical() ? uri.getQueryParameter("target") : null;
		Intent intent;
		if (target != null) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
		} else if ("interactedWithPush".equalsIgnoreCase(uri.getHost())) {
			intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace(scheme, pushScheme)));
			intent.setPackage(context.getPackageName());
		}
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				System.out.println("No activity for " + uri.getScheme() + " links.");
			}
		}
		if (listener != null)
			listener.onDone();
		if (activity != null)
			activity.finish();
	}
}
