package app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Map;

import app.util.AppUtils;

/**
 * Shows a "banner" message's text in a strip at the top, centre or bottom (gravity) of the
 * anchor's activity, and reports the action as shown. A tap follows the message's link and closes
 * the banner.
 */
public final class BannerPopup extends BaseWidget {

	int gravity = Gravity.TOP;
	View anchor;
	PopupWindow popup = null;
	private final String message;
	private final String actionId;
	private final String link;
	@SuppressWarnings("unused")
	private Companion.WidgetType type;

	public BannerPopup(Companion anchor, Companion.WidgetType type, String message, String actionId, String link) {
		super(anchor.getContext());
		this.anchor = anchor;
		this.type = type;
		this.message = message;
		this.actionId = actionId;
		this.link = link;
	}

	public final void onShow() {
		Activity activity = (Activity) anchor.getContext();
		TextView text = new TextView(activity);
		text.setText(message);
		text.setTextColor(Color.WHITE);
		text.setBackgroundColor(Color.DKGRAY);
		int padding = AppUtils.dpToPx(activity, 12);
		text.setPadding(padding, padding, padding, padding);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (link != null && !link.isEmpty()) {
					DeepLinkHandler deepLink = new DeepLinkHandler(link, actionId, null);
					deepLink.listener = BannerPopup.this;
					if (deepLink.isDeepLink()) {
						deepLink.handle();
						return;
					}
					try {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
					} catch (ActivityNotFoundException e) {
						return;
					}
				}
				onDone();
			}
		});
		popup = new PopupWindow(text, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.showAtLocation(activity.getWindow().getDecorView(), gravity, 0, 0);

		final Map<String, Object> payload = AppUtils.getDeviceInfo();
		payload.put("actionId", actionId);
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

	@Override
	public final void onDone() {
		if (popup != null && popup.isShowing())
			popup.dismiss();
	}
}
