/* Stand-in for CreditCardEditText (not served by any registry): an EditText for card numbers; the card
 * brand icons are not drawn. Only the members the app calls. */
package com.alihafizji.library;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

public class CreditCardEditText extends EditText {
    public CreditCardEditText(Context context) {
        super(context);
        setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    public CreditCardEditText(Context context, AttributeSet attrs) { super(context, attrs); }
}
