/*
 * Background thread that waits half a second, then, if the activity is not finishing, calls
 * WalletHeaderState.loadProfileImage, which moves the view work back onto the UI thread.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;

public final class ProfileImageRefreshThread extends Thread {

    final Activity activity;

    public ProfileImageRefreshThread(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        if (activity != null && !activity.isFinishing()) {
            WalletHeaderState.loadProfileImage(activity);
        }
    }
}
