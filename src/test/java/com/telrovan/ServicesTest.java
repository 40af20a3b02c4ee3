package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.xmpp.XmppConnectionManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

/** The chat's services: roster sync of listed businesses, replay of a message sent offline, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServicesTest {

    @After
    public void disconnect() {
        KiaskHost.stop();
    }

    @Test
    public void rosterSyncReplayAfterReconnectAndLogout() throws Exception {
        Application app = KiaskHost.start("acct-7001");
        List<Message> atCafe = KiaskHost.received(KiaskHost.business(ChatTest.CAFE));

        FindBusinessActivity home = KiaskHost.open(FindBusinessActivity.class, null);
        Roster roster = Roster.getInstanceFor(XmppConnectionManager.getConnection());
        KiaskHost.await("listed businesses in the roster", () -> roster.getEntry(ChatTest.CAFE + "@localhost") != null
                && roster.getEntries().size() >= 10);

        ActivityController<ChatScreenActivity> controller = KiaskHost.chatFrom(home, 0);
        ChatScreenActivity chat = controller.get();

        // Home drops the connection; a message written meanwhile waits
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        KiaskHost.await("disconnected", () -> !XmppConnectionManager.getConnection().isConnected());
        ((EditText) chat.findViewById(R.id.etMessage)).setText("Can I book for Sunday?");
        chat.findViewById(R.id.ibSend).performClick();
        KiaskHost.idle(300);
        assertEquals(0, atCafe.size());
        // back on the screen: the service connects again and the message is replayed
        controller.pause().resume();
        KiaskHost.await("the replayed message at the cafe", () -> atCafe.size() == 1);
        assertEquals("Can I book for Sunday?", atCafe.get(0).getBody());

        KiaskMessenger.getInstance().logout();
        assertFalse(KiaskData.getInstance(app).getLoginStatus());
        assertFalse(XmppConnectionManager.getConnection().isConnected());
    }
}
