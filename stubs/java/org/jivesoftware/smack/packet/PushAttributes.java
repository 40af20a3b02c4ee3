/*
 * Stand-in for the push-notification attribute calls of the forked Smack the chat was built with
 * (Message.setCustomPushNotificationAttributes / setCustomizePushNotificationAttributes); no
 * served Smack has them, and the served Message is final. The attributes travel as child elements
 * for a server's push module: <push xmlns="urn:xmpp:push:custom"> and
 * <push xmlns="urn:xmpp:push:customize">.
 */
package org.jivesoftware.smack.packet;

public final class PushAttributes {

    private PushAttributes() {
    }

    /** Attributes the push payload carries as they are, e.g. messageId, chatType. */
    public static void setCustomPushNotificationAttributes(Message message, String key, String value) {
        pushElement(message, "urn:xmpp:push:custom").setValue(key, value);
    }

    /** Attributes that shape how the push shows, e.g. nick. */
    public static void setCustomizePushNotificationAttributes(Message message, String key, String value) {
        pushElement(message, "urn:xmpp:push:customize").setValue(key, value);
    }

    private static DefaultExtensionElement pushElement(Message message, String namespace) {
        ExtensionElement element = message.getExtension("push", namespace);
        if (element == null) {
            element = new DefaultExtensionElement("push", namespace);
            message.addExtension(element);
        }
        return (DefaultExtensionElement) element;
    }
}
