package app.widget.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.sdk.EngagementHost;
import app.sdk.HttpClient;
import app.sdk.SdkEntry;
import app.widget.Container;
import stubs.engagement.EngagementServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ChatTest {

    @BeforeClass
    public static void beforeTheAppStarts() {
        EngagementHost.beforeAppStart();
    }
    private EngagementServer server;

    @Before
    public void startSdk() {
        server = EngagementHost.start();
        EngagementHost.clearContainers();
    }

    private static Container open() {
        return Robolectric.buildActivity(Container.class, EngagementHost.nextStarted()).setup().get();
    }

    private static LinearLayout root(Activity a) {
        return (LinearLayout) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String chatWithSubject(String subject) {
        for (Map.Entry<String, String> c : server.subjects().entrySet()) {
            if (subject.equals(c.getValue())) return c.getKey();
        }
        return null;
    }

    @Test
    public void inboxListsConversationsWithUnreadAndOpensOne() throws Exception {
        String id = server.startChat(server.profileId(EngagementHost.USER), EngagementHost.USER, "Refund status");
        server.agentPost(id, "We are checking your refund");

        SdkEntry.openInbox();
        Container inbox = open();
        ListView list = (ListView) inbox.findViewById(1);
        EngagementHost.await("the inbox", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Refund status".equals(((ConversationItem) list.getAdapter().getItem(i)).subject)) row = i;
        }
        com.meltelix.wibmo.setting.SettingsHost.phone(inbox, "z1-inbox");
        TextView title = (TextView) list.getAdapter().getView(row, null, list).findViewById(android.R.id.text1);
        assertEquals(Color.BLUE, title.getCurrentTextColor());

        shadowOf(list).performItemClick(row);
        open();
        EngagementHost.await("the conversation read", () -> server.unread(id) == 0);
    }

    @Test
    public void newChatStartsAConversationThatSendsAndReceivesOverTheSocket() throws Exception {
        SdkEntry.openInbox();
        open().findViewById(257).performClick();
        Container subject = open();
        com.meltelix.wibmo.setting.SettingsHost.phone(subject, "z1-new-chat");
        LinearLayout header = (LinearLayout) root(subject).getChildAt(0);
        ((EditText) ((ViewGroup) root(subject).getChildAt(1)).getChildAt(0)).setText("Card blocked");
        header.getChildAt(2).performClick();
        EngagementHost.await("the new chat", () -> chatWithSubject("Card blocked") != null);
        String id = chatWithSubject("Card blocked");

        Container chat = open();
        WebView page = (WebView) chat.findViewById(258);
        EngagementHost.await("the conversation page", () -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        com.meltelix.wibmo.setting.SettingsHost.phone(chat, "z1-chat");
        LinearLayout footer = (LinearLayout) root(chat).getChildAt(2);
        ((EditText) footer.getChildAt(0)).setText("Please unblock it");
        ((Button) footer.getChildAt(1)).performClick();
        EngagementHost.await("the message at the server", () -> server.texts(id).contains("Please unblock it"));

        server.agentPost(id, "Unblocked, try again");
        // The page is handed each message in turn: watch every one.
        Set<String> shown = new HashSet<>();
        long end = System.currentTimeMillis() + 10000;
        while (shown.stream().noneMatch(u -> u.startsWith("javascript:onReceive(") && u.contains("Unblocked, try again"))) {
            assertTrue("the reply on the page", System.currentTimeMillis() < end);
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (main.isIdle()) SystemClock.sleep(10); else main.runOneTask();
            shown.add(String.valueOf(shadowOf(page).getLastLoadedUrl()));
        }
    }

    @Test
    public void aLongPressedConversationIsDeletedAtTheServerAndFromTheList() throws Exception {
        String id = server.startChat(server.profileId(EngagementHost.USER), EngagementHost.USER, "Old question");
        SdkEntry.openInbox();
        ListView list = (ListView) open().findViewById(1);
        EngagementHost.await("the inbox", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int count = list.getAdapter().getCount();
        int row = 0;
        while (!"Old question".equals(((ConversationItem) list.getAdapter().getItem(row)).subject)) row++;

        View rowView = list.getAdapter().getView(row, null, list);
        list.getOnItemLongClickListener().onItemLongClick(list, rowView, row, 0);
        com.meltelix.wibmo.setting.SettingsHost.phone(ShadowAlertDialog.getLatestDialog().getWindow(), "z1-delete-chat");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        EngagementHost.await("the row removed", () -> list.getAdapter().getCount() == count - 1);
        assertTrue(!server.chatIds().contains(id));
    }

    @Test
    public void aReplyInAConversationBelowTheFoldCountsAsUnread() throws Exception {
        for (int i = 1; i <= 12; i++) {
            server.startChat(server.profileId(EngagementHost.USER), EngagementHost.USER, "Earlier question " + i);
        }
        // The customer's own chat, listed after the others, so that its row is below the fold.
        SdkEntry.openInbox();
        open().findViewById(257).performClick();
        Container subject = open();
        ((EditText) ((ViewGroup) root(subject).getChildAt(1)).getChildAt(0)).setText("Statement missing");
        ((LinearLayout) root(subject).getChildAt(0)).getChildAt(2).performClick();
        EngagementHost.await("the new chat", () -> chatWithSubject("Statement missing") != null);
        String id = chatWithSubject("Statement missing");
        EngagementHost.nextStarted();

        SdkEntry.openInbox();
        Container inbox = open();
        ListView list = (ListView) inbox.findViewById(1);
        EngagementHost.await("the inbox", () -> list.getAdapter() != null && list.getAdapter().getCount() > 12);
        com.meltelix.wibmo.setting.SettingsHost.phone(inbox, "z1-inbox-long");
        int row = 0;
        while (!id.equals(((ConversationItem) list.getAdapter().getItem(row)).id)) row++;
        assertTrue("the conversation's row is below the fold", row > list.getLastVisiblePosition());
        int item = row;

        server.agentPost(id, "We found your statement");
        EngagementHost.await("the reply counted unread", () -> ((ConversationItem) list.getAdapter().getItem(item)).unreadCount == 1);
    }

    @Test
    public void aNewChatThatCouldNotStartCanBeSentAgain() throws Exception {
        SdkEntry.openInbox();
        open().findViewById(257).performClick();
        Container subject = open();
        ((EditText) ((ViewGroup) root(subject).getChildAt(1)).getChildAt(0)).setText("Limit increase");
        View send = ((LinearLayout) root(subject).getChildAt(0)).getChildAt(2);

        // The server can't be reached for the first tap.
        Field host = HttpClient.class.getDeclaredField("host");
        host.setAccessible(true);
        Object reachable = host.get(null);
        host.set(null, "127.0.0.1:1");
        try {
            send.performClick();
            EngagementHost.await("the connection error", () -> ShadowToast.getLatestToast() != null);
        } finally {
            host.set(null, reachable);
        }
        assertTrue("the send button after the failure", send.isEnabled());

        send.performClick();
        EngagementHost.await("the new chat", () -> chatWithSubject("Limit increase") != null);
    }
}
