/*
 * Waits one minute on its own thread, then passes empty strings to ClipboardUtil.copyToClipboard
 * and shows the message as a long toast. An interrupt during the wait ends the thread with neither
 * step, and toast failures are only logged.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.Context;

import com.meltelix.wibmo.core.android.UiUtils;

public final class DelayedMessageThread extends Thread {

    private Context context;
    private String message;

    public DelayedMessageThread(Context context, String message) {
        this.context = context;
        this.message = message;
    }

    @Override
    public void run(){
        try{
            Thread.sleep(60 * 1000);
        }catch(InterruptedException e){
            Logger.e("Error: ", e);
            return;
        }
        ClipboardUtil.copyToClipboard(context, "", "");
        try {
            UiUtils.showLongToast(context, message);
        }catch(Throwable t){
            Logger.e("Error: ", t);
        }
    }

}
