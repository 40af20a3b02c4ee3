package app.widget.chat;

import android.view.View;

public final class ChatViewWidget$1 implements View.OnClickListener {

    final ChatViewWidget widget;

    public ChatViewWidget$1(ChatViewWidget widget) {
        super();
        this.widget = widget;
    }

    @Override
    public final void onClick(View paramView) {
    	// onDone also unregisters the socket listener and refreshes the inbox.
    	this.widget.onDone();
    }

}
