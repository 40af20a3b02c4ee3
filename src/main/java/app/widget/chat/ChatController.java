/*
 * Routes chat navigation by opening the Container activity with a JSON message that names which
 * chat widget to show. One lazily created instance keeps the Context from the first
 * getInstance(Context) call, and widgets reach it through getInstance() to send named events to
 * handleEvent. handleEvent maps each event to a target widget type and payload and passes them to
 * sendToContainer, or reloads the inbox through inboxWidget. sendToContainer serialises the
 * payload, nests that string inside a second JSON object with the widget type, and starts the
 * activity with it as an extra.
 */
package app.widget.chat;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import app.util.JsonUtils;
import app.widget.Companion;
import app.widget.Container;

public final class ChatController {

	/**
	 * Targets for sendToContainer; each one is sent as the matching Companion.WidgetType name.
	 */
	public enum Type {
		inbox, chatSubject, chatView

	}

	/**
	 * Inbox that "inbox.refresh" reloads; while it is null that event does nothing.
	 */
	InboxView inboxWidget = null;

	private Context context;

	private static ChatController instance = null;

	/**
	 * Only the first call creates the instance, so the Context given then is used for every later
	 * activity start and later arguments are ignored.
	 */
	public static ChatController getInstance(Context context) {
		if (instance == null) {
			instance = new ChatController(context);
		}
		return instance;
	}

	/**
	 * Returns null until getInstance(Context) has run once.
	 */
	public static ChatController getInstance() {
		return instance;
	}

	private ChatController(Context context) {
		this.context = context;
	}

	public final void sendToContainer(Type container,
			Map<String, Object> messageData) {
		// The payload is serialised first and stored as a string, so the extra holds JSON nested
		// inside JSON, e.g. {"message":"{\"chatId\":...}","type":"chatview"}.
		String message = new JsonUtils().toJson(messageData);

		switch (container) {
		case inbox: {
			Map<String, Object> data = new HashMap<String, Object>(2);
			// A null serialisation leaves out the message field, and only the type is sent.
			if (message != null) {
				data.put(Companion.MessageField.message.name(), message);
			}
			data.put(Companion.MessageField.type.name(),
					Companion.WidgetType.chatinbox.name());
			String msg = new JsonUtils().mapToJson(data);

			Intent intent = new Intent(context, Container.class);
			// The context may be the application's, which starts activities only in a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("__message_", msg);
			context.startActivity(intent);

			break;
		}
		case chatSubject: {

			Map<String, Object> data = new HashMap<String, Object>(2);
			if (message != null) {
				data.put(Companion.MessageField.message.name(), message);
			}
			data.put(Companion.MessageField.type.name(),
					Companion.WidgetType.chatsubject.name());
			String msg = new JsonUtils().mapToJson(data);

			Intent intent = new Intent(context, Container.class);
			// The context may be the application's, which starts activities only in a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("__message_", msg);
			context.startActivity(intent);

			break;
		}
		case chatView: {

			Map<String, Object> data = new HashMap<String, Object>(2);
			if (message != null) {
				data.put(Companion.MessageField.message.name(), message);
			}
			data.put(Companion.MessageField.type.name(),
					Companion.WidgetType.chatview.name());
			String msg = new JsonUtils().mapToJson(data);

			Intent intent = new Intent(context, Container.class);
			// The context may be the application's, which starts activities only in a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("__message_", msg);
			context.startActivity(intent);
			break;
		}
		}
	}

	/**
	 * Events are matched ignoring case, and an unknown event does nothing; event must not be null
	 * because equalsIgnoreCase is called on it.
	 */
	public final void handleEvent(String event, Object object) {
		if (event.equalsIgnoreCase("inbox.viewchat")) {

			Map<String, Object> messageData = new HashMap<String, Object>();
			// The object is put in unchanged as chatId; ChatViewWidget later reads it back as a
			// map with "id" and "chat".
			messageData.put("chatId", object);
			this.sendToContainer(Type.chatView, messageData);

		} else if (event.equalsIgnoreCase("inbox.newchat")) {

			@SuppressWarnings("unchecked")
			Map<String, Object> messageData = new HashMap<String, Object>();
			this.sendToContainer(Type.chatSubject, messageData);

		} else if (event.equalsIgnoreCase("subject.sendTopic")) {

			// Same payload and target as "inbox.viewchat", used once a new chat has been created.
			Map<String, Object> messageData = new HashMap<String, Object>();
			messageData.put("chatId", object);
			this.sendToContainer(Type.chatView, messageData);

		} else if (event.equalsIgnoreCase("inbox.refresh")) {

			if (inboxWidget != null) {
				// A fresh task is started on each refresh, since an AsyncTask can run only once.
				new InboxView.LoadInboxTask(inboxWidget).execute();
			}

		}
	}
}
