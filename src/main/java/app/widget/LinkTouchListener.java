package app.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

/**
 * Opens the link widget's url when a touch is released.
 */
final class LinkTouchListener implements View.OnTouchListener {

	final LinkWidget linkWidget;
	private final LinkWidget host;

	LinkTouchListener(LinkWidget linkWidget, LinkWidget host) {
		this.linkWidget = linkWidget;
		this.host = host;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// A null or blank url falls through to default, and the event is not consumed.
			if (this.linkWidget.url != null && !this.linkWidget.url.trim().isEmpty()) {
				DeepLinkHandler deepLinkHandler = new DeepLinkHandler(linkWidget.url);
				deepLinkHandler.listener = this.host;
				if(deepLinkHandler.isDeepLink()) {
					// Deep links go to the handler with the host as listener. Any other URL opens
					// with ACTION_VIEW, and the host's container is then finished if an activity handles it.
					deepLinkHandler.handle();
				}
				else {
					final Uri uri = Uri.parse(linkWidget.url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// open the link using the application's intent
					try {
						this.linkWidget.container.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						return true;
					}
					this.host.onDone();
					
					this.host.container.finish();
				}

				return true;
			}

		default:
			break;
		}

		return false;
	}
}
