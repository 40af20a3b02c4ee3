package com.telrovan.xmpp;

import com.telrovan.helper.TelroVanConstants;

import org.jivesoftware.smack.sm.predicates.ForEveryMessage;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Holds the one chat connection: domain HOST, server KIASK_HOST on PORT, resource "android".
 * Stream management is on, so the server acknowledges each sent message.
 */
public final class XmppConnectionManager {

    private static XMPPTCPConnection connection;

    private XmppConnectionManager() {
    }

    public static synchronized XMPPTCPConnection getConnection() {
        if (connection == null) {
            XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
                    .setServiceName(TelroVanConstants.HOST)
                    .setHost(TelroVanConstants.KIASK_HOST)
                    .setPort(TelroVanConstants.PORT)
                    .setResource(TelroVanConstants.XMPP_RESOURCE)
                    .build();
            connection = new XMPPTCPConnection(config);
            connection.setUseStreamManagement(true);
            connection.addRequestAckPredicate(ForEveryMessage.INSTANCE);
        }
        return connection;
    }

    public static synchronized void disconnect() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
