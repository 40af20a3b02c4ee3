/*
 * Shows long toasts, either pinned below a given view or with default placement, through a lazily
 * created shared instance.
 */
package com.telrovan.helper;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

public class KiaskMessageHandler {

    private static KiaskMessageHandler mMessage = null;
    private static Context mContext = null;

    public static KiaskMessageHandler get(Context mCont) {
        // The static context is replaced on every call, so showToastOnTop uses the context from
        // the most recent get.
        mContext = mCont;
        if (mMessage == null) {
            mMessage = new KiaskMessageHandler();
        }
        return mMessage;
    }

    public void showToastOnTop(View view, String msg) {
        Toast toast = Toast.makeText(mContext, msg,
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.CENTER,
                0, view.getBottom() + (view.getBottom() - view.getTop()) / 3);
        toast.show();
    }

    /**
     * Uses the context passed here, not the stored one.
     */
    public void showToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
