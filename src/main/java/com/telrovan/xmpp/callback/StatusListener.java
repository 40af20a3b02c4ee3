package com.telrovan.xmpp.callback;

/**
 * Presence changes of roster users.
 */
public interface StatusListener {

    void onUserStatusChanged(String status);
}
