package app.widget.chat;

import java.util.Map;

import app.sdk.SocketManager;
import app.util.AppUtils;
import app.util.JsonUtils;

public final class ChatViewWidget$3 extends SocketManager.MessageListener {

    private final ChatViewWidget owner;

    final ChatViewWidget widget;

    public ChatViewWidget$3(ChatViewWidget widget, ChatViewWidget paramOwner) {
        super();
        this.widget = widget;

        this.owner = paramOwner;
    }

    @Override
    @SuppressWarnings("unchecked")
	public final void onMessage(String message) {
    	
    	 // The socket payload carries the chat message as a JSON string under "message", so it is
    	 // parsed twice.
    	 Map<String, Object> payload = new JsonUtils().parseMap(message);

    	String msg = (String) payload.get("message");
        Map<String, Object> parsedJSON = new JsonUtils().parseMap(msg);

        // "data" is escaped the same way as the local echo in SendMessageTask, so both reach the
        // page in the same form.
        parsedJSON.put("data", AppUtils.escapeJson((String) parsedJSON.get("data")));
        String json = new JsonUtils().mapToJson(parsedJSON);

        // Incoming messages use the same onReceive path as local echoes.
        this.owner.sendToWebView(json);
    }
}
