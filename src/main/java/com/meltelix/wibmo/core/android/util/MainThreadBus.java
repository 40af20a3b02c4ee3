/*
 * An Otto event bus held as one lazily created shared instance. postToMain hands each event to a
 * Handler on the main looper, so the post itself happens on the UI thread whichever thread calls
 * it.
 */
package com.meltelix.wibmo.core.android.util;

import android.os.Handler;
import android.os.Looper;

public final class MainThreadBus extends com.squareup.otto.Bus {

    private static MainThreadBus instance;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Returns a singleton instance of this class.
     *  @return MainThreadBus
     */
    public static MainThreadBus getInstance(){
        if(null == instance) instance = new MainThreadBus();
        return instance;
    }

    public void postToMain(final Object event){
        Logger.d("postQueue " + event);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posts through getInstance() rather than this, so events go to the shared bus
                // even when called on another instance.
                getInstance().post(event);
            }
        });
    }
}
