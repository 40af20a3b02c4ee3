package app.widget.chat;

import android.view.View;
import android.widget.EditText;

public final class ChatViewWidget$2 implements View.OnClickListener {

    private final ChatViewWidget owner;

    private final EditText editText;

    final ChatViewWidget widget;

    public ChatViewWidget$2(ChatViewWidget widget, EditText paramEditText, ChatViewWidget owner) {
        super();
        this.widget = widget;

        this.editText = paramEditText;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        String text = editText.getText().toString();
        // Empty text is ignored.
        if (!text.isEmpty()) {
            // The text is kept in draftMessage, because the field is cleared before the post
            // completes.
            this.owner.draftMessage = text;
            new ChatViewWidget.SendMessageTask(this.owner).execute(text);
            // The field clears at once, whether or not the post succeeds.
            editText.setText("");
        }
    }
}
