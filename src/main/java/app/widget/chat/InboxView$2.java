package app.widget.chat;

import android.view.View;

/**
 * New-chat button that forwards "inbox.newchat" to ChatController with an empty payload.
 */
public final class InboxView$2 implements View.OnClickListener {
    final InboxView inbox;

    public InboxView$2(InboxView view) {
        super();
        this.inbox = view;
    }

    @Override
    public final void onClick(View v) {
        ChatController.getInstance().handleEvent("inbox.newchat", "");
    }
}
