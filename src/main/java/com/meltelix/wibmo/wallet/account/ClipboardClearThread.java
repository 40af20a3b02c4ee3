/*
 * Waits one minute on its own thread, then writes an empty value to the clipboard through
 * clearClipboard; context must be assigned before start() because both steps use it.
 */
package com.meltelix.wibmo.wallet.account;

import android.content.Context;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.util.ClipboardUtil;
import com.meltelix.wibmo.core.android.util.NotificationUtil;
import com.meltelix.wibmo.hdfc.R;

public final class ClipboardClearThread extends Thread {
    Context context;

    @Override
    public final void run() {
        try {
            Thread.sleep(60000L);
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the thread without touching the clipboard.
            return;
        }
        clearClipboard(true);
    }

    public final void clearClipboard(boolean showNotification)  {
        if(showNotification) NotificationUtil.cancelCardNotification(context);
        // Any Throwable from the copy or the toast is swallowed here.
        try {
            if (ClipboardUtil.copyToClipboard(context, "", "")) {
                UiUtils.showLongToast(context, context.getString(R.string.label_clipboard_card_clear));
            }
        } catch(Throwable e) {
        }
    }
}
