package com.meltelix.wibmo.core.android.util;

import android.app.Activity;

/**
 * Posted to the action bar view so its tint is applied after the menu is laid out.
 */
public class MenuTintHelperTask implements Runnable {
    private final MenuTintHelper helper;
    private final Activity activity;

    public MenuTintHelperTask(MenuTintHelper helper, Activity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (!activity.isFinishing()) helper.tintActionBar();
    }
}
