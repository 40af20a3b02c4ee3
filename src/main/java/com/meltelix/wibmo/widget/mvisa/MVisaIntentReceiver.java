/*
 * Handles the widget's "onLaunch" broadcast by opening ProgramSplashLoader in a new task, with the
 * mVisa label passed as the destination extra; any other action does nothing.
 */
package com.meltelix.wibmo.widget.mvisa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meltelix.wibmo.exmodules.billpay.ProgramSplashLoader;
import com.meltelix.wibmo.hdfc.R;

public class MVisaIntentReceiver extends BroadcastReceiver {

    private RemoteViews views;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();


        if (views == null) {
            views = new RemoteViews(context.getPackageName(), R.layout.layout_mvisa_widget);
        }

        if ("onLaunch".equals(action)) {
            Intent newIntent = new Intent(context, ProgramSplashLoader.class);
            // A receiver has no activity task of its own, so starting an activity from it needs
            // this flag.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            newIntent.putExtra("destinationActivity", context.getString(R.string.label_mvisa));
            context.startActivity(newIntent);
        }
    }
}
