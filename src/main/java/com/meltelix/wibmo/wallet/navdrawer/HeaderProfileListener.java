/*
 * Click handler that starts ManageProfileActivity from the activity held since construction. The
 * current activity is not finished, so going back returns to it.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.meltelix.wibmo.setting.ManageProfileActivity;

public final class HeaderProfileListener implements View.OnClickListener {

    final Activity activity;

    public HeaderProfileListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ManageProfileActivity.class);
        activity.startActivity(intent);
    }
}
