package app.widget.chat;

/**
 * One inbox row. chat and unreadCount keep these defaults when the server omits the fields.
 */
final class ConversationItem {
    int unreadCount = 0;
    boolean chat = true;
    String lastUpdated;
    String subject;
    String id;

    ConversationItem() {
        super();
    }
}
