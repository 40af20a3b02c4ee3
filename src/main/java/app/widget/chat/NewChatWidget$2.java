package app.widget.chat;

import android.view.View;
import android.widget.EditText;

public final class NewChatWidget$2 implements View.OnClickListener {

    private final NewChatWidget owner;

    private final EditText editText;

    final NewChatWidget widget;

    public NewChatWidget$2(NewChatWidget widget, EditText paramEditText, NewChatWidget owner) {
        super();
        this.widget = widget;

        this.editText = paramEditText;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        String subject = this.editText.getText().toString();
        // An empty subject is ignored.
        if (!subject.isEmpty()) {
            // The button is disabled before the task starts so that repeated taps cannot start a
            // second chat; this listener does not enable it again.
            view.setEnabled(false);
            new NewChatWidget.InitiateChatTask(owner).execute(new String[]{subject});
        }
    }
}
