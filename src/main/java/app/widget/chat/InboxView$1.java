package app.widget.chat;

import android.view.View;

/**
 * Close-button handler that dismisses the owning inbox.
 */
public final class InboxView$1 implements View.OnClickListener {
    final InboxView inbox;

    public InboxView$1(InboxView view) {
        super();
        this.inbox = view;
    }

    @Override
    public final void onClick(View v) {
        inbox.dismiss();
    }
}
