package com.telrovan.xmpp.callback;

import com.telrovan.models.KiaskMessage;

/**
 * Receives incoming chat messages and the partner's typing state and last activity.
 */
public interface XmppMessageCallback {

    void onMessageReceived(KiaskMessage kiaskMessage);

    void onTypingStatusChanged(String status, String identifier);

    void onLastActivityChanged(long idle, long timestamp, String identifier);
}
