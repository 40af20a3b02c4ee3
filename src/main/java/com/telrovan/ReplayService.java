/*
 * Resends the outgoing messages the local database marks as unsent. For each intent it loads the
 * current user and the unsent list and, if the registry reports a connection, builds a chat stanza
 * per message and sends it on the shared connection; otherwise it logs that replay stopped. Each
 * stanza reuses the stored message id and carries a chatType subject, push attributes, sender or
 * company extensions and a delivery receipt request.
 */
package com.telrovan;

import android.app.IntentService;
import android.content.Intent;

import com.telrovan.core.KiaskDatabase;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.KiaskMessage;
import com.telrovan.models.UserData;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PushAttributes;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

public class ReplayService extends IntentService {
    /**
     * Reloaded on every intent, so profile changes apply to the next replay.
     */
    private UserData currentUser;

    public ReplayService() {
        super(ReplayService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            currentUser = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData();
            // getInstance is called for its effect of setting up the database before the static
            // query runs.
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            ArrayList<KiaskMessage> unDeliveredMessages = KiaskDatabase.getUnsentOutgoingMessages();
            TelroVanConstants.logInfo("ReplayService", "Undelivered Messages : " + unDeliveredMessages.toString());
            TelroVanConstants.logInfo("DatabaseUtils Replay","==============Replaying Undelivered Messages=============");
            if (unDeliveredMessages != null && unDeliveredMessages.size() > 0 && NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected) {
                for (KiaskMessage message : unDeliveredMessages) {
                    Message outMessage = new Message(message.jabberId, Message.Type.chat);
                    // The stored id is reused as the stanza id, so a delivery receipt, which
                    // refers to that id, can be matched to the stored message.
                    outMessage.setStanzaId(message.messageId);
                    outMessage.setBody(message.message);

                    // viewType 1 or 3 is labeled "file", any other value "normal"; for example 2
                    // gives "normal".
                    outMessage.addSubject("chatType", message.viewType == 1 || message.viewType == 3 ? "file" : "normal");
                    PushAttributes.setCustomPushNotificationAttributes(outMessage, "messageId", message.messageId);
                    PushAttributes.setCustomPushNotificationAttributes(outMessage, "chatType", message.viewType == 1 || message.viewType == 3 ? "file" : "normal");


                    // Sender name goes in an "x" element of namespace "senderName" with a "data"
                    // child, plus a "nick" push attribute.
                    if(currentUser != null && currentUser.name != null){
                        DefaultExtensionElement senderName = new DefaultExtensionElement("x", "senderName");
                        senderName.setValue("data", currentUser.name);
                        outMessage.addExtension(senderName);
                        PushAttributes.setCustomizePushNotificationAttributes(outMessage, "nick", currentUser.name);
                    }

                    // For business users the company name and the isNameHidden flag, as "true" or
                    // "false", are added, and the nick push attribute is set again after the
                    // personal one, this time with the business name.
                    if(currentUser != null && currentUser.isBusiness){
                        DefaultExtensionElement companyName = new DefaultExtensionElement("x", "companyName");
                        companyName.setValue("data", currentUser.businessName);
                        outMessage.addExtension(companyName);

                        DefaultExtensionElement isNameHidden = new DefaultExtensionElement("x", "isNameHidden");
                        isNameHidden.setValue("data", String.valueOf(currentUser.isNameHidden));
                        outMessage.addExtension(isNameHidden);

                        PushAttributes.setCustomizePushNotificationAttributes(outMessage, "nick", currentUser.businessName);
                    }

                    DeliveryReceiptRequest.addTo(outMessage);
                    try {
                        XmppConnectionManager.getConnection().sendStanza(outMessage);
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                TelroVanConstants.logInfo("DatabaseUtils Replay","==============Replay Stopped=============");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
