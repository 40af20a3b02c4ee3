package com.telrovan.xmpp;

import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.helper.TelroVanConstants;

import java.util.Collection;

import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.ChatStateListener;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jxmpp.util.XmppStringUtils;

/**
 * Follows one chat partner for the open chat screen: the partner's typing state, and the
 * partner's last activity (idle seconds, 0 while online), asked again whenever the partner's
 * presence changes.
 */
public final class ChatSubscriber {

    private static Chat chat;
    private static RosterListener presenceListener;

    private ChatSubscriber() {
    }

    public static synchronized void subscribe(final String jid, final ChatScreenActivity activity) {
        unsubscribe();
        final XMPPTCPConnection connection = XmppConnectionManager.getConnection();
        ChatStateManager.getInstance(connection);
        chat = ChatManager.getInstanceFor(connection).createChat(jid);
        chat.addMessageListener(new ChatStateListener() {
            @Override
            public void stateChanged(Chat chat, ChatState state) {
                activity.onTypingStatusChanged(state.name(), jid);
            }

            @Override
            public void processMessage(Chat chat, Message message) {
            }
        });
        presenceListener = new RosterListener() {
            @Override
            public void entriesAdded(Collection<String> addresses) {
            }

            @Override
            public void entriesUpdated(Collection<String> addresses) {
            }

            @Override
            public void entriesDeleted(Collection<String> addresses) {
            }

            @Override
            public void presenceChanged(Presence presence) {
                if (jid.equals(XmppStringUtils.parseBareJid(presence.getFrom()))) {
                    queryLastActivity(connection, jid, activity);
                }
            }
        };
        Roster.getInstanceFor(connection).addRosterListener(presenceListener);
        queryLastActivity(connection, jid, activity);
    }

    private static void queryLastActivity(final XMPPTCPConnection connection, final String jid, final ChatScreenActivity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long idle = 0;
                try {
                    LastActivity lastActivity = LastActivityManager.getInstanceFor(connection).getLastActivity(jid);
                    idle = lastActivity.getIdleTime();
                } catch (Exception e) {
                    // an online partner is not asked by the server: no idle time
                    TelroVanConstants.logInfo("ChatSubscriber", String.valueOf(e.getMessage()));
                }
                activity.onLastActivityChanged(idle, System.currentTimeMillis() - idle * 1000, jid);
            }
        }).start();
    }

    public static synchronized void unsubscribe() {
        if (presenceListener != null) {
            Roster.getInstanceFor(XmppConnectionManager.getConnection()).removeRosterListener(presenceListener);
            presenceListener = null;
        }
        if (chat != null) {
            chat.close();
            chat = null;
        }
    }
}
