package com.meltelix.wibmo.core.android;

import android.app.Activity;

/**
 * A screen that shows a wait indicator while background work runs. The base activities implement
 * it; fragments and tasks cast their host to it.
 */
public interface WaitView {
    Activity getActivity();

    void startWait();

    void stopWait();

    void showWait(boolean show);
}
