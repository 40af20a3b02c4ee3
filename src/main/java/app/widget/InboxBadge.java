package app.widget;

import android.os.AsyncTask;

import java.util.List;
import java.util.Map;

import app.sdk.Session;
import app.util.JsonUtils;

/**
 * The number of unread chat messages over all the user's conversations, as the server's inbox
 * counts them.
 */
public final class InboxBadge {

	public static int unreadCount = 0;

	/**
	 * Fetches the inbox in the background and sums its unread counts. A failed fetch keeps the
	 * last count.
	 */
	public static void refreshUnreadCount() {
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				try {
					String path = "/c3/api/v1/chat/inbox?profileId=" + Session.getInstance().profileId;
					String response = Session.getInstance().apiClient.get(path, 0, 0);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> items = JsonUtils.parseObject(response, List.class);
					int count = 0;
					for (Map<String, Object> item : items) {
						Object unread = item.get("unread");
						if (unread instanceof Number)
							count += ((Number) unread).intValue();
					}
					return count;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(Integer count) {
				if (count != null)
					unreadCount = count;
			}
		}.execute();
	}
}
