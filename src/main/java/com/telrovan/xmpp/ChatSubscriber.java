package com.telrovan.xmpp;

import com.telrovan.activity.ChatScreenActivity;
import com.telrovan.helper.TelroVanConstants;

import java.util.Collection;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.iqlast.packet.LastActivity;
import org.jxmpp.util.XmppStringUtils;

/**
 * Follows one chat partner for the open chat screen: the partner's typing state, and the
 * partner's last activity (idle seconds, 0 while online), asked again whenever the partner's
 * presence changes.
 */
public final class ChatSubscriber {

    private static StanzaListener chatStateListener;
    private static RosterListener presenceListener;

    private ChatSubscriber() {
    }

    public static synchronized void subscribe(final String jid, final ChatScreenActivity activity) {
        unsubscribe();
        final XMPPTCPConnection connection = XmppConnectionManager.getConnection();
        chatStateListener = new StanzaListener() {
            @Override
            public void processPacket(Stanza packet) {
                ChatStateExtension extension = (ChatStateExtension) packet.getExtension(ChatStateManager.NAMESPACE);
                activity.onTypingStatusChanged(extension.getChatState().name(), jid);
            }
        };
        connection.addAsyncStanzaListener(chatStateListener, new AndFilter(MessageTypeFilter.CHAT,
                FromMatchesFilter.createBare(jid), new StanzaExtensionFilter(ChatStateManager.NAMESPACE)));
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
        if (chatStateListener != null) {
            XmppConnectionManager.getConnection().removeAsyncStanzaListener(chatStateListener);
            chatStateListener = null;
        }
    }
}
