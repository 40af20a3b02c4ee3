/*
 * Handles clicks from the recharge widget: an "onLaunch" broadcast opens ProgramSplashLoader,
 * passing the recharge_text string as the "destinationActivity" extra, while other actions only
 * create the cached views.
 */
package com.meltelix.wibmo.widget.recharge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.meltelix.wibmo.exmodules.billpay.ProgramSplashLoader;
import com.meltelix.wibmo.hdfc.R;

public class RechargeIntentReceiver extends BroadcastReceiver{
	private RemoteViews remoteViews;
	@Override
	public void onReceive(Context context, Intent intent) {
		
		new StringBuilder("widgetAction = ").append(intent.getAction());
		if(remoteViews == null)
			remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_recharge_widget);
		
		if("onLaunch".equals(intent.getAction())){	
			Intent intentLoader = new Intent(context, ProgramSplashLoader.class);
			// Needed because the activity is started from a receiver context rather than an
			// activity.
			intentLoader.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);		
			intentLoader.putExtra("destinationActivity", context.getString(R.string.recharge_text));
			context.startActivity(intentLoader);			
		}
	}


}
