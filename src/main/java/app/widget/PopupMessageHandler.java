/*
 * Dismisses its popup window when a message's object reads "close", ignoring case. It ignores
 * other messages and null objects.
 */
package app.widget;

import android.os.Handler;
import android.os.Message;
import android.widget.PopupWindow;

final class PopupMessageHandler extends Handler {

	private final PopupWindow window;
	final PopupWidget popupWidget;
	PopupMessageHandler(PopupWidget popupWidget, PopupWindow window) {
		this.popupWidget = popupWidget;
		this.window = window;
	}

	@Override
	public final void handleMessage(Message msg) {
		if (msg.obj != null) {
			String message = msg.obj.toString();
			if ("close".equalsIgnoreCase(message)) {
				this.window.dismiss();
			}
		}
	}
}
