/*
 * Click handler that sends the user back to the app's home screen through UiUtils.goToHome,
 * passing null as its second argument.
 */
package com.meltelix.wibmo.wallet.navdrawer;

import android.app.Activity;
import android.view.View;

import com.meltelix.wibmo.core.android.UiUtils;

public final class HeaderHomeListener implements View.OnClickListener {

    final Activity activity;

    public HeaderHomeListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        UiUtils.goToHome(activity, null);
    }
}
