package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.activity.MyMessagesActivity;
import com.telrovan.helper.KiaskMessenger;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class MyMessagesTest {

    @After
    public void disconnect() {
        KiaskHost.stop();
    }

    static void send(XMPPTCPConnection from, String to, String sender, String text) throws Exception {
        Message message = new Message(to, Message.Type.chat);
        message.setBody(text);
        DefaultExtensionElement name = new DefaultExtensionElement("x", "senderName");
        name.setValue("data", sender);
        message.addExtension(name);
        from.sendStanza(message);
    }

    @Test
    public void incomingMessagesNotifyAndListWithUnreadCountsAndFilter() throws Exception {
        Application app = KiaskHost.start("acct-5001");
        String me = KiaskHost.jid("acct-5001");
        XMPPTCPConnection cafe = KiaskHost.business(ChatTest.CAFE);
        XMPPTCPConnection spice = KiaskHost.business(BroadcastTest.SPICE);

        // the chat list is reached from the business search's menu
        FindBusinessActivity home = KiaskHost.open(FindBusinessActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.action_messages);
        KiaskHost.topActivity(MyMessagesActivity.class);
        MyMessagesActivity messages = KiaskHost.open(MyMessagesActivity.class, shadowOf(app).getNextStartedActivity());

        send(cafe, me, "Anita Rao", "New muffins today");
        send(cafe, me, "Anita Rao", "Half price after six");
        send(spice, me, "Vikram Shah", "Your order is ready");
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.rvConversations);
        KiaskHost.await("two conversations, three unread", () -> list.getChildCount() == 2 && KiaskMessenger.getInstance().getUnreadCount() == 3);
        KiaskHost.idle(200);
        Map<String, String> unread = new HashMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            unread.put(((TextView) list.getChildAt(i).findViewById(R.id.tvChatName)).getText().toString(),
                    ((TextView) list.getChildAt(i).findViewById(R.id.tvCount)).getText().toString());
        }
        assertEquals("2", unread.get("Anita Rao"));
        assertEquals("1", unread.get("Vikram Shah"));
        com.meltelix.wibmo.setting.SettingsHost.phone(messages, "chat-messages");

        // one notification a message: none replaces another
        assertEquals(3, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(shadowOf(shown).getContentTitle().toString().matches("Anita Rao|Vikram Shah"));

        SearchView search = (SearchView) ((Toolbar) messages.findViewById(R.id.appToolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("anita", false);
        KiaskHost.await("filtered", () -> list.getAdapter().getItemCount() == 1);
        KiaskHost.idle(100);
        assertEquals("Anita Rao", ((TextView) list.getChildAt(0).findViewById(R.id.tvChatName)).getText().toString());

        search.setQuery("Vikram", false); // typed with a capital
        KiaskHost.await("filtered with a capital", () -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1
                && "Vikram Shah".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.tvChatName)).getText()));
        com.meltelix.wibmo.setting.SettingsHost.phone(messages, "chat-messages-filter");
    }
}
