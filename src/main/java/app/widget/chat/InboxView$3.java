package app.widget.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.Map;

import app.sdk.SocketManager;
import app.util.JsonUtils;

/**
 * Socket listener that increments the unread count of a listed conversation when a message for it
 * arrives.
 */
public final class InboxView$3 extends SocketManager.MessageListener {
    private final InboxView widget;
    final InboxView inbox;

    public InboxView$3(InboxView view, InboxView widget) {
        super();
        this.inbox = view;

        this.widget = widget;
    }

    @Override
    public final void onMessage(String message) {
        JsonUtils jutils = new JsonUtils();
        Map<String, Object> map = jutils.parseMap(message);
        // The socket frame carries the chat JSON as a string under "message", so it is parsed a
        // second time.
        message = (String) map.get("message");
        InboxView view = widget;
        try {
            JsonParser jparser = new JsonParser();
            JsonElement element = jparser.parse(message);
            if (element != null) {
                JsonElement jid = element.getAsJsonObject().get("id");
                if (jid != null) {
                    String id = jid.getAsString();
                    InboxAdapter adapter = (InboxAdapter) view.listView.getAdapter();
                    int pos;
                    // Ids missing from adapter.positionById are ignored. A message for an unlisted
                    // conversation adds no row.
                    if (adapter.positionById.containsKey(id)) {
                        pos = adapter.positionById.get(id).intValue();
                    } else {
                        pos = -1;
                    }
                    if (pos != -1) {
                        ConversationItem item = (ConversationItem) adapter.getItem(pos);
                        int count = item.unreadCount;
                        item.unreadCount = count + 1;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            // a malformed message leaves the unread counts unchanged
        }
    }
}
