/*
 * Screen for starting a new chat from a subject the user types. The send button disables itself
 * and runs InitiateChatTask, which posts the subject, profile, device information and socket token
 * to the initiate-chat API and reads the new chat's id from the reply. On success it closes this
 * screen and refreshes the inbox through onDone, then sends "subject.sendTopic" with the new id so
 * that ChatController opens the chat view. On failure it shows a connection error and enables the
 * button again.
 */
package app.widget.chat;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import app.sdk.Session;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.widget.BaseWidget;
import app.widget.Container;

public final class NewChatWidget extends BaseWidget {

	public Container		container;

	public NewChatWidget(Container activity) {
		super(activity);
		this.container = activity;
	}

	final static class InitiateChatTask extends AsyncTask<String, Void, String> {
		private NewChatWidget	owner;
		private View			sendButton;
		private Exception		error;

		InitiateChatTask(NewChatWidget owner, View sendButton) {
			this.owner = owner;
			this.sendButton = sendButton;
		}

		@Override
		protected final String doInBackground(String... params) {
			return createChat(params);
		}

		/**
		 * params[0] is the subject; it is sent as "subject" with the topic fixed to "Other".
		 */
		private String createChat(String... params) {
			String chatId = null;
			try {

				String summary = params[0];

				Map<String, Object> parsedJson = new HashMap<String, Object>();

				parsedJson.put("customerName", AppUtils.getChatId());
				parsedJson.put("profileId",
						Session.getInstance().profileId);
				parsedJson.put("subject", summary);
				parsedJson.put("topic", "Other");
				parsedJson.put("z1_profile", AppUtils.getDeviceInfo());
				parsedJson.put("customerToken", Session.getWsToken());

				String jsonString = new JsonUtils().toJson(parsedJson);

				String apiKey = Session.getApiKey();
				// A missing API key is only printed, and the request is still sent.
				if (apiKey == null) {
					System.out.println("Api key is not set.");
				}

				String apiPath = "/c3/api/v1/chat/initiateChat";
				// Append query
				// string
				// containing
				// the required
				// apikey
				apiPath += "?apikey=" + apiKey;

				String webResponse = Session.getInstance().apiClient.postBody(apiPath, jsonString);

				// A null reply is not treated as an error: chatId becomes "" and onPostExecute
				// still opens a chat view.
				if (webResponse == null) {
					chatId = "";
				} else {
					JsonUtils jsonUtils = new JsonUtils();
					chatId = (String) jsonUtils.parseMap(webResponse).get("id");
				}

			} catch (Exception ex) {

				this.error = ex;
				ex.printStackTrace();
			}

			return chatId;
		}

		@Override
		protected final void onPostExecute(String chatId) {
			if (this.error != null) {
				AppUtils.showConnectionError(owner.container
						.getApplicationContext());
				this.error = null;
				// The chat was not created: the subject can be sent again.
				sendButton.setEnabled(true);
			} else {
				// ChatController.getInstance() with no argument must already have an instance
				// here, because the event is sent through it.
				owner.onDone();
				// The item carries the id and chat=true, which ChatViewWidget later reads as "id"
				// and "chat".
				ConversationItem conversationItem = new ConversationItem();
				conversationItem.id = chatId;
				conversationItem.chat = true;
				ChatController.getInstance().handleEvent("subject.sendTopic",
						conversationItem);
			}
		}
	}

	@Override
	public final void onDone() {
		// Refreshes the inbox before finishing, so it shows the chat that was added or left.
		ChatController.getInstance().handleEvent("inbox.refresh", null);
		this.container.finish();
	}

	public static final class CancelButtonListener implements View.OnClickListener {

		final NewChatWidget widget;

		public CancelButtonListener(NewChatWidget widget) {
			super();
			this.widget = widget;
		}

		@Override
		public final void onClick(View view) {
			this.widget.onDone();
		}
	}

	public static final class SendButtonListener implements View.OnClickListener {

		private final NewChatWidget owner;

		private final EditText editText;

		final NewChatWidget widget;

		public SendButtonListener(NewChatWidget widget, EditText editText, NewChatWidget owner) {
			super();
			this.widget = widget;

			this.editText = editText;
			this.owner = owner;
		}

		@Override
		public final void onClick(View view) {
			String subject = this.editText.getText().toString();
			// An empty subject is ignored, and the button stays enabled.
			if (!subject.isEmpty()) {
				// The button is disabled before the task starts so that repeated taps cannot start a
				// second chat; the task enables it again only when the chat could not be created.
				view.setEnabled(false);
				new NewChatWidget.InitiateChatTask(owner, view).execute(new String[]{subject});
			}
		}
	}
}
