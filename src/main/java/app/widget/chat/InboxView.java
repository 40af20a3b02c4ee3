/*
 * Shows the user's chat conversations in a list inside a Container and keeps that list in step
 * with the server and the socket. LoadInboxTask fetches the inbox JSON on a background thread,
 * turns it into ConversationItems and installs an InboxAdapter with tap and long-press handlers. A
 * tap clears the row's unread count and hands the item to ChatController, and a confirmed
 * long-press runs DeleteConversationTask. IncomingMessageListener raises a row's unread count when
 * a socket message names its conversation. listView and the static progressDialog must be assigned
 * before LoadInboxTask finishes, since its result handler uses both without null checks.
 */
package app.widget.chat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.sdk.Session;
import app.sdk.SocketManager;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.widget.BaseWidget;
import app.widget.Container;
import app.widget.InboxBadge;

public final class InboxView extends BaseWidget {
    /**
     * Static, so it is shared by every InboxView; LoadInboxTask dismisses it on both success and
     * error.
     */
    public static ProgressDialog progressDialog;
    public Container container;
    public ListView listView;

    public InboxView(Container params) {
        super(params);
        this.container = params;
        // Registers this view as the controller's current inbox, replacing any view registered
        // before it.
        ChatController.getInstance().inboxWidget = this;
    }

    /**
     * Finishes the container first, then unregisters the socket listener under this class's name
     * and asks the badge to refresh its unread count.
     */
    final void dismiss() {
        container.finish();
        if (this.listener != null)
            listener.removeMessageListener(this.getClass().getName());
        InboxBadge.refreshUnreadCount();
    }

    @Override
    public final void onDone() {
        dismiss();
    }

    /**
     * doInBackground runs the GET off the UI thread, and onPostExecute binds the result on the UI
     * thread; the error field carries a failure from one to the other.
     */
    public static final class LoadInboxTask extends AsyncTask<Object, Object, Object> {
        InboxView inbox = null;
        private Exception error;

        @Override
        protected final Object doInBackground(Object... params) {
            return fetchInbox();
        }

        /**
         * The profile id goes into the query string; on any exception the error is stored and null
         * is returned, which sends onPostExecute down the error branch.
         */
        private String fetchInbox() {
            String result = null;
            try {
                String path = "/c3/api/v1/chat/inbox?profileId=" + Session.getInstance().profileId;
                result = Session.getInstance().apiClient.get(path, 0, 0);
            } catch (Exception e) {
                error = e;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object res) {
            String messageResponse = (String) res;
            if (error != null) {
                InboxView.progressDialog.dismiss();
                AppUtils.showConnectionError(inbox.container.getApplicationContext());
                error = null;
            } else {
                InboxView.progressDialog.dismiss();
                JsonParser jparser = new JsonParser();
                // A JSON null gives an empty list, an array gives one entry per element, and a
                // lone object is treated as a one-item list; for example [{...},{...}] yields two
                // entries and {...} yields one.
                JsonElement jsonElement = jparser.parse(messageResponse);
                ArrayList<JsonElement> jsonArray = new ArrayList<JsonElement>();
                if (jsonElement instanceof JsonNull) {
                    // Do nothing
                } else if (jsonElement instanceof JsonArray) {
                    JsonArray array = jsonElement.getAsJsonArray();
                    for (int i = 0; i < array.size(); i++) {
                        // Every array element must be a JSON object, because addJsonObject
                        // converts it with getAsJsonObject.
                        addJsonObject(jsonArray, array.get(i));
                    }
                } else if (jsonElement instanceof JsonObject) {
                    addJsonObject(jsonArray, jsonElement);
                }

                ArrayList<ConversationItem> convList = new ArrayList<ConversationItem>();
                // A missing field shows an unexpected-error message, once per missing field, but
                // the item is still added. The missing field keeps its default: null strings,
                // unreadCount 0, chat true.
                for (JsonElement je : jsonArray) {
                    ConversationItem item = new ConversationItem();
                    JsonObject jobj = je.getAsJsonObject();
                    if (jobj != null) {
                        JsonElement subject = jobj.get("subject");
                        if (subject != null && !subject.isJsonNull()) {
                            item.subject = subject.getAsString();
                        } else {
                            AppUtils.showUnexpectedError(inbox.context);
                        }

                        JsonElement lastUpdated = jobj.get("lastUpdateTime");
                        if (lastUpdated != null && !lastUpdated.isJsonNull()) {
                            // lastUpdateTime is read as a number and stored only as the formatted
                            // text, so the raw time is not kept on the item.
                            item.lastUpdated = AppUtils.formatDate(lastUpdated.getAsLong(), "MMM dd, h:mm a");
                        } else {
                            AppUtils.showUnexpectedError(inbox.context);
                        }

                        JsonElement id = jobj.get("id");
                        if (id != null && !id.isJsonNull()) {
                            item.id = id.getAsString();
                        } else {
                            AppUtils.showUnexpectedError(inbox.context);
                        }

                        JsonElement unread = jobj.get("unread");
                        if (unread != null && !unread.isJsonNull()) {
                            item.unreadCount = unread.getAsInt();
                        } else {
                            AppUtils.showUnexpectedError(inbox.context);
                        }

                        JsonElement chat = jobj.get("chat");
                        if (chat != null && !chat.isJsonNull()) {
                            item.chat = chat.getAsBoolean();
                        } else {
                            AppUtils.showUnexpectedError(inbox.context);
                        }
                    }
                    convList.add(item);
                }
                // Any earlier adapter is replaced, so a reload rebuilds the whole list from the
                // new response.
                inbox.listView.setAdapter(new InboxAdapter(inbox.container.getApplicationContext(), convList, inbox.container));
                inbox.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The item is looked up by the tapped position; its unread count is zeroed
                        // in memory before the controller receives it.
                        InboxAdapter adapter = (InboxAdapter) inbox.listView.getAdapter();
                        ConversationItem item = (ConversationItem) adapter.getItem(arg2);
                        item.unreadCount = 0;
                        ChatController.getInstance().handleEvent("subject.sendTopic", item);
                    }
                });
                inbox.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public final boolean onItemLongClick(AdapterView<?> arg0,
                                                         final View view, final int position, final long id) {
                        // Returning true consumes the long press, so the tap handler does not also
                        // open the conversation.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(inbox.context);
                        alertDialogBuilder.setTitle("Delete");
                        alertDialogBuilder
                                .setMessage("This conversation will be deleted.")
                                .setCancelable(false)
                                .setPositiveButton("Delete",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int id) {
                                                // The id comes from the row view's tag, which must
                                                // hold that row's ConversationItem; the position is
                                                // passed along, but removal later matches by id.
                                                new DeleteConversationTask(inbox, ((ConversationItem) view.getTag()).id, position).execute();
                                                dialog.cancel();
                                            }
                                        })
                                .setNegativeButton("Cancel",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public final void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                        return true;
                    }
                });
            }
        }

        public LoadInboxTask(InboxView inbox) {
            super();
            this.inbox = inbox;
        }
    }

    /**
     * Converts the element to a JsonObject and appends it.
     */
    private static void addJsonObject(ArrayList<JsonElement> dstJa, JsonElement element) {
        JsonObject jobj = element.getAsJsonObject();
        dstJa.add(jobj);
    }

    /**
     * Posts a delete for one conversation and, on success, removes the matching row from the
     * adapter.
     */
    final static class DeleteConversationTask extends AsyncTask<Object, Object, Object> {
        private InboxView inbox = null;
        private int position;
        private String conversationId = null;
        private Exception error;

        DeleteConversationTask(InboxView inbox, String id, int position) {
            this.inbox = inbox;
            this.conversationId = id;
            this.position = position;
        }

        private String deleteConversation() {
            String result = null;
            try {
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", conversationId);
                // The body is a one-key JSON object, for example {"id":"c1"} for conversation c1.
                result = Session.getInstance().apiClient.postBody("/c3/api/v1/chat/delete", new JsonUtils().toJson(map));
            } catch (Exception e) {
                result = null;
                error = e;
            }
            return result;
        }

        @Override
        protected final Object doInBackground(Object... params) {
            return deleteConversation();
        }

        @Override
        protected final void onPostExecute(Object result) {
            Context context = inbox.container.getApplicationContext();
            if (error != null) {
                AppUtils.showConnectionError(context);
                error = null;
            } else {
                InboxAdapter adapter = (InboxAdapter) inbox.listView.getAdapter();
                // The row is removed by conversation id, not by the position captured at long-press time.
                for (int i = 0; i < adapter.getCount(); i++) {
                    String itemId = ((ConversationItem) adapter.getItem(i)).id;
                    // Null-safe comparison, so a null conversationId matches the first row whose
                    // id is also null.
                    if (conversationId == null ? itemId == null : conversationId.equals(itemId)) {
                        // The adapter's backing list is changed directly, so the
                        // notifyDataSetChanged below is what redraws the list; if no row matches,
                        // nothing is removed but the toast still shows.
                        adapter.items.remove(i);
                        break;
                    }
                }
                adapter.notifyDataSetChanged();
                // The toast text comes from a configured property and falls back to "Conversation
                // Deleted.".
                AppUtils.showToast(context, AppUtils.getPropertyOrDefault(
                        "z1.chat.conversation.deleted.text", "Conversation Deleted.", context));
            }
        }
    }

    /**
     * Used only by dismiss to unregister this view's message listener; it may be null.
     */
    public SocketManager listener;

    /**
     * Closes the inbox through dismiss.
     */
    public static final class CloseButtonListener implements View.OnClickListener {
        final InboxView inbox;

        public CloseButtonListener(InboxView view) {
            super();
            this.inbox = view;
        }

        @Override
        public final void onClick(View v) {
            inbox.dismiss();
        }
    }

    public static final class NewChatButtonListener implements View.OnClickListener {
        final InboxView inbox;

        public NewChatButtonListener(InboxView view) {
            super();
            this.inbox = view;
        }

        @Override
        public final void onClick(View v) {
            // Starts a new chat through the controller, with an empty payload.
            ChatController.getInstance().handleEvent("inbox.newchat", "");
        }
    }

    /**
     * Keeps two InboxView references; onMessage reads only widget.
     */
    public static final class IncomingMessageListener extends SocketManager.MessageListener {
        private final InboxView widget;
        final InboxView inbox;

        public IncomingMessageListener(InboxView view, InboxView widget) {
            super();
            this.inbox = view;

            this.widget = widget;
        }

        @Override
        public final void onMessage(String message) {
            JsonUtils jutils = new JsonUtils();
            // The socket payload is an envelope whose "message" entry is itself a JSON string,
            // parsed a second time below; {"message":"{\"id\":\"c1\"}"} leads to the row with id
            // c1.
            Map<String, Object> map = jutils.parseMap(message);
            message = (String) map.get("message");
            try {
                JsonParser jparser = new JsonParser();
                JsonElement element = jparser.parse(message);
                if (element != null) {
                    JsonElement jid = element.getAsJsonObject().get("id");
                    if (jid != null) {
                        String id = jid.getAsString();
                        InboxAdapter adapter = (InboxAdapter) widget.listView.getAdapter();
                        int pos = -1;
                        // The row is found by conversation id among all the adapter's items, drawn or
                        // not. A message for an unlisted conversation adds no row.
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (id.equals(((ConversationItem) adapter.getItem(i)).id)) {
                                pos = i;
                                break;
                            }
                        }
                        if (pos != -1) {
                            ConversationItem item = (ConversationItem) adapter.getItem(pos);
                            // Only the in-memory count changes; notifying the adapter redraws the
                            // row with the new count.
                            item.unreadCount = item.unreadCount + 1;
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (Exception e) {
                // a malformed message leaves the unread counts unchanged
            }
        }
    }
}
