/*
 * Copies a card number to the system clipboard and reports success as a boolean. Below Honeycomb
 * it uses the legacy text clipboard; on later versions it uses a labelled plain-text clip.
 */
package com.meltelix.wibmo.core.android.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;

import com.meltelix.wibmo.hdfc.R;

public final class ClipboardUtil {

    @SuppressLint("NewApi")
    public static boolean copyToClipboard(final Context context, final String lableString, final String cardNum) {
        try {
            final int sdk = Build.VERSION.SDK_INT;
            if(sdk < Build.VERSION_CODES.HONEYCOMB) {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(cardNum);
            } else {
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // A null label falls back to the default label resource. Any exception from the
                // clipboard calls makes the method return false instead of throwing.
                final String clipboardLabel = (lableString == null) ? context.getResources().getString(R.string.label_clipboard_default) : lableString;
                ClipData clip = ClipData.newPlainText(clipboardLabel, cardNum);
                clipboard.setPrimaryClip(clip);
            }
        } catch(Exception ex) {
            return false;
        }

        return true;
    }
}
