package com.telrovan;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.core.KiaskDatabase;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class ChatTest {

    /** Green Leaf Cafe, the first business of the seed. */
    static final String CAFE = "497ff952964e1697666f81fe95439bc1";

    @After
    public void disconnect() {
        KiaskHost.stop();
    }

    @Test
    public void textWithReceiptTypingAndRepliesInOrderBetweenUserAndBusiness() throws Exception {
        KiaskHost.start("acct-2001");
        String me = KiaskHost.jid("acct-2001");
        XMPPTCPConnection cafe = KiaskHost.business(CAFE);
        List<Message> atCafe = KiaskHost.received(cafe);

        ChatScreenActivity chat = KiaskHost.chatWith(0);

        ((EditText) chat.findViewById(R.id.etMessage)).setText("Is the cafe open?");
        chat.findViewById(R.id.ibSend).performClick();
        KiaskHost.await("the message at the cafe", () -> !atCafe.isEmpty());
        assertEquals("Is the cafe open?", atCafe.get(0).getBody());
        String cafeJid = CAFE + "@localhost";
        KiaskHost.await("the delivery receipt", () -> KiaskDatabase.getMessage(cafeJid, atCafe.get(0).getStanzaId()).messageStatus == 2);

        // the partner's last activity, asked when the screen opened, may land on the same label
        Chat cafeChat = ChatManager.getInstanceFor(cafe).createChat(me);
        TextView state = (TextView) chat.findViewById(R.id.tvChatState);
        String typing = "Green Leaf Cafe" + chat.getString(R.string.typing);
        for (int i = 0; i < 10 && !(state.getVisibility() == View.VISIBLE && state.getText().toString().equals(typing)); i++) {
            ChatStateManager.getInstance(cafe).setCurrentState(ChatState.paused, cafeChat);
            ChatStateManager.getInstance(cafe).setCurrentState(ChatState.composing, cafeChat);
            KiaskHost.idle(500);
        }
        assertEquals(typing, state.getText().toString());
        assertEquals(View.VISIBLE, state.getVisibility());

        Message reply = new Message(me, Message.Type.chat);
        reply.setBody("Yes, till nine");
        reply.addSubject("chatType", "normal");
        DefaultExtensionElement sender = new DefaultExtensionElement("x", "senderName");
        sender.setValue("data", "Anita Rao");
        reply.addExtension(sender);
        cafe.sendStanza(reply);
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.rvChatMessages);
        KiaskHost.await("the reply shown", () -> messages.getAdapter().getItemCount() == 2);
        assertEquals(1, KiaskDatabase.getMessagesForConversation(String.valueOf(chat.conversation.id)).stream()
                .filter(m -> !m.isMe && m.message.equals("Yes, till nine")).count());

        // six more sent back to back show in the order sent
        for (int i = 1; i <= 6; i++) {
            Message next = new Message(me, Message.Type.chat);
            next.setBody("Item " + i);
            cafe.sendStanza(next);
        }
        KiaskHost.await("the six shown", () -> messages.getAdapter().getItemCount() == 8);
        com.meltelix.wibmo.setting.SettingsHost.phone(chat, "chat-screen");
        messages.measure(0, 0);
        messages.layout(0, 0, 1000, 8000);
        StringBuilder shown = new StringBuilder();
        for (int i = 2; i < 8; i++) {
            shown.append(((TextView) messages.getLayoutManager().findViewByPosition(i).findViewById(R.id.tvChatText)).getText()).append(';');
        }
        assertEquals("Item 1;Item 2;Item 3;Item 4;Item 5;Item 6;", shown.toString());
    }
}
