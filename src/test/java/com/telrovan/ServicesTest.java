package com.telrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.xmpp.XmppConnectionManager;

import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The chat's services: roster sync of listed businesses, replay of a message sent offline, logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServicesTest {

    private XMPPTCPConnection cafe;

    @After
    public void disconnect() {
        if (cafe != null) cafe.disconnect();
        KiaskHost.stop();
    }

    @Test
    public void rosterSyncReplayAfterReconnectAndLogout() throws Exception {
        Application app = KiaskHost.start();
        KiaskHost.login("acct-7001");
        cafe = KiaskHost.business(ChatTest.CAFE);
        List<Message> atCafe = new CopyOnWriteArrayList<>();
        cafe.addAsyncStanzaListener(p -> atCafe.add((Message) p), new AndFilter(MessageTypeFilter.CHAT, MessageWithBodiesFilter.INSTANCE));

        FindBusinessActivity home = KiaskHost.open(FindBusinessActivity.class, null);
        Roster roster = Roster.getInstanceFor(XmppConnectionManager.getConnection());
        KiaskHost.await("listed businesses in the roster", () -> roster.getEntry(ChatTest.CAFE + "@localhost") != null
                && roster.getEntries().size() >= 10);

        RecyclerView businesses = (RecyclerView) home.findViewById(R.id.rvNearbyBusiness);
        businesses.getChildAt(0).performClick();
        KiaskHost.topActivity(ChatScreenActivity.class);
        Intent open = shadowOf(app).getNextStartedActivity();
        ActivityController<ChatScreenActivity> controller = Robolectric.buildActivity(ChatScreenActivity.class, open).create();
        KiaskHost.runStartedServices();
        controller.start().postCreate(null).resume().visible();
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
