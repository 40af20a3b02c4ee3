package app.widget.chat;

/**
 * One inbox row. hasChat and unreadCount keep these defaults when the server omits the fields.
 */
final class ConversationItem {
    int unreadCount = 0;
    boolean hasChat = true;
    String lastUpdated;
    String subject;
    String id;

    ConversationItem() {
        super();
    }
}
