package com.telrovan.xmpp.callback;

/**
 * Connection state of the chat connection.
 */
public interface XmppConnectionCallback {

    void onConnected();

    void onDisconnected();
}
