package com.telrovan.xmpp.callback;

/**
 * Total unread count of all conversations.
 */
public interface UnreadCountListener {

    void onUnreadCountChanged(long count);
}
