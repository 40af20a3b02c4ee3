package com.telrovan.xmpp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.telrovan.ReplayService;
import com.telrovan.RosterSyncService;
import com.telrovan.core.ChatNotifier;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.helper.GsonHelper;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.BroadcastUserWaiting;
import com.telrovan.models.KiaskMessage;
import com.telrovan.models.TransactionDetail;
import com.telrovan.models.UserData;
import com.telrovan.xmpp.callback.MessageStatusListener;
import com.telrovan.xmpp.callback.StatusListener;
import com.telrovan.xmpp.callback.UnreadCountListener;
import com.telrovan.xmpp.callback.XmppConnectionCallback;
import com.telrovan.xmpp.callback.XmppMessageCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatStateManager;
import org.jivesoftware.smackx.iqlast.LastActivityManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;
import org.jxmpp.util.XmppStringUtils;

/**
 * Owns the chat connection's listeners: incoming messages are stored through ChatNotifier and
 * handed to the KiaskMessenger callbacks; server acknowledgements (status 1) and delivery
 * receipts (status 2) update own messages; presence changes go to the status callbacks. After
 * each login the unsent messages are replayed.
 */
public final class NotificationRegistry {

    private static NotificationRegistry instance;

    /** Notification id of each message id that raised a notification. */
    public static Map<String, Integer> notificationIds = new ConcurrentHashMap<>();

    public boolean enabled = true;
    public boolean isConnected;
    public boolean connectionActive;
    public boolean chatStateEnabled = true;
    public int activeChatType;
    public String activeChatId = "";
    public String username;
    public String password;
    public Handler handler;

    private final Context context;
    private XMPPConnection preparedConnection;

    private NotificationRegistry(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized NotificationRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationRegistry(context);
        }
        return instance;
    }

    public final ConnectionListener connectionListener = new AbstractConnectionListener() {
        @Override
        public void connected(XMPPConnection connection) {
            isConnected = true;
        }

        @Override
        public void authenticated(XMPPConnection connection, boolean resumed) {
            isConnected = true;
            connectionActive = true;
            XmppConnectionCallback callback = KiaskMessenger.getInstance().getXmppConnectionCallback();
            if (callback != null) {
                callback.onConnected();
            }
            context.startService(new Intent(context, ReplayService.class));
        }

        @Override
        public void connectionClosed() {
            closed();
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            closed();
        }
    };

    private void closed() {
        isConnected = false;
        XmppConnectionCallback callback = KiaskMessenger.getInstance().getXmppConnectionCallback();
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    /**
     * Registers the listeners on the connection once and enables the registry.
     */
    public static void prepareConnection() {
        NotificationRegistry registry = getInstance(KiaskIntializer.getContext());
        registry.enabled = true;
        XMPPTCPConnection connection = XmppConnectionManager.getConnection();
        if (registry.preparedConnection == connection) {
            return;
        }
        registry.preparedConnection = connection;
        connection.addSyncStanzaListener(registry.messageListener,
                new AndFilter(MessageTypeFilter.CHAT, MessageWithBodiesFilter.INSTANCE));
        connection.addStanzaAcknowledgedListener(registry.ackListener);
        DeliveryReceiptManager receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        receiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        receiptManager.addReceiptReceivedListener(registry.receiptListener);
        Roster.getInstanceFor(connection).addRosterListener(registry.rosterListener);
        ChatStateManager.getInstance(connection);
        LastActivityManager.getInstanceFor(connection);
    }

    /**
     * Reads the stored credentials again after the profile changed.
     */
    public static void refresh() {
        NotificationRegistry registry = getInstance(KiaskIntializer.getContext());
        UserData userData = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData();
        if (userData != null && userData.username != null) {
            registry.username = userData.username;
            registry.password = userData.username;
        }
    }

    /**
     * Adds the businesses to the roster, off the main thread.
     */
    public static void updateUsers(ArrayList<UserData> users) {
        Intent intent = new Intent(KiaskIntializer.getContext(), RosterSyncService.class);
        intent.putExtra("users", users);
        KiaskIntializer.getContext().startService(intent);
    }

    /**
     * Removes the listeners and the notifications of this user.
     */
    public void unregister() {
        XMPPConnection connection = preparedConnection;
        if (connection != null) {
            connection.removeSyncStanzaListener(messageListener);
            ((XMPPTCPConnection) connection).removeStanzaAcknowledgedListener(ackListener);
            DeliveryReceiptManager.getInstanceFor(connection).removeReceiptReceivedListener(receiptListener);
            Roster.getInstanceFor(connection).removeRosterListener(rosterListener);
            connection.removeConnectionListener(connectionListener);
            preparedConnection = null;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer id : notificationIds.values()) {
            manager.cancel(id);
        }
        notificationIds.clear();
        activeChatId = "";
        activeChatType = 0;
    }

    private static String extensionValue(Message message, String namespace) {
        ExtensionElement element = message.getExtension("x", namespace);
        return element instanceof DefaultExtensionElement ? ((DefaultExtensionElement) element).getValue("data") : null;
    }

    final StanzaListener messageListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            if (enabled) {
                onIncomingMessage((Message) packet);
            }
        }
    };

    /**
     * Stores an incoming message once (by sender and id). chatType "file" is an image (view type
     * 3), "transaction" a payment request (4), anything else text (2). A reply from a business
     * that a broadcast is waiting for is also added to that broadcast.
     */
    void onIncomingMessage(Message message) {
        String from = XmppStringUtils.parseBareJid(message.getFrom());
        KiaskDatabase.getInstance(context);
        if (KiaskDatabase.messageExists(from, message.getStanzaId())) {
            return;
        }
        String chatType = message.getSubject("chatType");
        int viewType = TelroVanConstants.CHAT_TYPE_FILE.equals(chatType) ? 3
                : TelroVanConstants.CHAT_TYPE_TRANSACTION.equals(chatType) ? 4 : 2;
        KiaskMessage kiaskMessage = new KiaskMessage(from, message.getStanzaId(), message.getBody(), false,
                TelroVanConstants.MESSAGE_STATUS_DELIVERED, viewType, System.currentTimeMillis());
        kiaskMessage.name = extensionValue(message, TelroVanConstants.EXT_SENDER_NAME);
        kiaskMessage.companyName = extensionValue(message, TelroVanConstants.EXT_COMPANY_NAME);
        kiaskMessage.isNameHidden = Boolean.parseBoolean(extensionValue(message, "isNameHidden"));
        if (viewType == 4) {
            kiaskMessage.transactionData = extensionValue(message, TelroVanConstants.EXT_TRANSACTION);
            TransactionDetail detail = (TransactionDetail) GsonHelper.getGson(kiaskMessage.transactionData, TransactionDetail.class);
            if (detail != null) {
                kiaskMessage.transactionId = detail.merTxnId;
                kiaskMessage.transactionStatus = "Transaction Initiated".equals(kiaskMessage.message) ? KiaskMessage.TRANSACTION_INITIATED
                        : "Transaction Successful".equals(kiaskMessage.message) ? KiaskMessage.TRANSACTION_SUCCESS : KiaskMessage.TRANSACTION_FAILED;
            }
        }
        ChatNotifier.getInstance().saveMessage(kiaskMessage);
        notifyReceived(kiaskMessage);

        String sender = from.split("@")[0];
        ArrayList<BroadcastUserWaiting> waiting = KiaskDatabase.getWaitingUsersByUsername(sender);
        for (BroadcastUserWaiting broadcast : waiting) {
            KiaskMessage summary = new KiaskMessage(broadcast.conversation, from, kiaskMessage.messageId, kiaskMessage.message,
                    false, TelroVanConstants.MESSAGE_STATUS_DELIVERED, viewType == 4 ? 2 : viewType, System.currentTimeMillis());
            summary.name = kiaskMessage.name;
            summary.companyName = kiaskMessage.companyName;
            ChatNotifier.handleIncomingMessage(summary);
            notifyReceived(summary);
        }
        if (!waiting.isEmpty()) {
            KiaskDatabase.deleteWaitingUsers(sender);
        }
        long unread = KiaskDatabase.getTotalUnreadCount();
        for (UnreadCountListener listener : new ArrayList<>(KiaskMessenger.getInstance().getMessageUnreadCallback())) {
            listener.onUnreadCountChanged(unread);
        }
    }

    private static void notifyReceived(KiaskMessage kiaskMessage) {
        for (XmppMessageCallback callback : new ArrayList<>(KiaskMessenger.getInstance().getXmppMessageCallback())) {
            callback.onMessageReceived(kiaskMessage);
        }
    }

    /**
     * Moves an own message up to the given status (never back: the server's ack may come after
     * the receipt) and tells the screens.
     */
    private synchronized void updateStatus(String to, String messageId, int status) {
        if (to == null || messageId == null) {
            return;
        }
        String jabberId = XmppStringUtils.parseBareJid(to);
        KiaskDatabase.getInstance(context);
        KiaskMessage stored = KiaskDatabase.getMessage(jabberId, messageId);
        if (stored == null || stored.messageStatus >= status) {
            return;
        }
        KiaskDatabase.updateMessageStatus(jabberId, messageId, status);
        stored.messageStatus = status;
        for (XmppMessageCallback callback : new ArrayList<>(KiaskMessenger.getInstance().getXmppMessageCallback())) {
            if (callback instanceof MessageStatusListener) {
                if (status == TelroVanConstants.MESSAGE_STATUS_ACK) {
                    ((MessageStatusListener) callback).onMessageSent(stored);
                } else {
                    ((MessageStatusListener) callback).onMessageDelivered(stored);
                }
            }
        }
    }

    final StanzaListener ackListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) {
            if (packet instanceof Message && ((Message) packet).getBody() != null) {
                updateStatus(packet.getTo(), packet.getStanzaId(), TelroVanConstants.MESSAGE_STATUS_ACK);
            }
        }
    };

    final ReceiptReceivedListener receiptListener = new ReceiptReceivedListener() {
        @Override
        public void onReceiptReceived(String fromJid, String toJid, String receiptId, Stanza receipt) {
            updateStatus(fromJid, receiptId, TelroVanConstants.MESSAGE_STATUS_DELIVERED);
        }
    };

    final RosterListener rosterListener = new RosterListener() {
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
            for (StatusListener listener : new ArrayList<>(KiaskMessenger.getInstance().getUserStatusCallback())) {
                listener.onUserStatusChanged(presence.getType().name());
            }
        }
    };
}
