package app.widget.chat;

import android.view.View;

public final class NewChatWidget$1 implements View.OnClickListener {

    final NewChatWidget widget;

    public NewChatWidget$1(NewChatWidget widget) {
        super();
        this.widget = widget;
    }

    @Override
    public final void onClick(View view) {
    	// Closing through onDone also refreshes the inbox.
    	this.widget.onDone();
    }
}
