package com.telrovan.xmpp.callback;

import com.telrovan.models.KiaskMessage;

/**
 * Status changes of own messages: acknowledged by the server, delivered to the partner.
 */
public interface MessageStatusListener {

    void onMessageSent(KiaskMessage kiaskMessage);

    void onMessageDelivered(KiaskMessage kiaskMessage);
}
