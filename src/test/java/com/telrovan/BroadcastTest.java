package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;

import com.telrovan.activity.BusinessPicker;
import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.activity.FindBusinessActivity;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class BroadcastTest {

    static final String SPICE = "b07b342ef298ad8a985489bda0ef3126";

    @After
    public void disconnect() {
        KiaskHost.stop();
    }

    private static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.rvNearbyBusiness);
    }

    @Test
    public void oneQuestionToTwoBusinessesReplyAndAThirdPicked() throws Exception {
        Application app = KiaskHost.start("acct-4001");
        String me = KiaskHost.jid("acct-4001");
        XMPPTCPConnection spice = KiaskHost.business(SPICE);
        List<Message> received = KiaskHost.received(KiaskHost.business(ChatTest.CAFE), spice);

        FindBusinessActivity home = KiaskHost.open(FindBusinessActivity.class, null);
        KiaskHost.await("businesses listed", () -> list(home).getChildCount() > 2);
        list(home).getChildAt(0).performLongClick();
        list(home).getChildAt(1).performLongClick();
        Button send = (Button) home.findViewById(R.id.btSendMessage);
        assertEquals("Send messages to 2 businesses", send.getText().toString());
        com.meltelix.wibmo.setting.SettingsHost.phone(home, "chat-broadcast-select");
        send.performClick();
        KiaskHost.topActivity(ChatScreenActivity.class);
        ChatScreenActivity chat = KiaskHost.open(ChatScreenActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(chat.conversation.isBroadcast);

        ((EditText) chat.findViewById(R.id.etMessage)).setText("A table for four tonight?");
        chat.findViewById(R.id.ibSend).performClick();
        KiaskHost.await("the question at both", () -> received.size() == 2);

        Message reply = new Message(me, Message.Type.chat);
        reply.setBody("Yes, at eight");
        spice.sendStanza(reply);
        RecyclerView messages = (RecyclerView) chat.findViewById(R.id.rvChatMessages);
        KiaskHost.await("the reply in the broadcast", () -> messages.getAdapter().getItemCount() == 2);
        com.meltelix.wibmo.setting.SettingsHost.phone(chat, "chat-broadcast");

        // a third business, picked for the broadcast
        chat.findViewById(R.id.linearToolBar).performClick();
        KiaskHost.idle(100);
        Dialog members = ShadowDialog.getLatestDialog();
        com.meltelix.wibmo.setting.SettingsHost.phone(members.getWindow(), "chat-broadcast-members");
        members.findViewById(R.id.ibAddBusiness).performClick();
        Intent pick;
        do {
            pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        } while (!pick.getComponent().getClassName().equals(BusinessPicker.class.getName()));
        BusinessPicker picker = KiaskHost.open(BusinessPicker.class, pick);
        KiaskHost.await("businesses to pick", () -> list(picker).getChildCount() > 2);
        list(picker).getChildAt(2).performClick();
        com.meltelix.wibmo.setting.SettingsHost.phone(picker, "chat-business-picker");
        ((Button) picker.findViewById(R.id.btSendMessage)).performClick();
        assertTrue(picker.isFinishing());
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(3, chat.broadcastUserList.size());
        assertTrue(chat.conversation.conversationName, chat.conversation.conversationName.contains("Paper Trail Books"));
    }
}
