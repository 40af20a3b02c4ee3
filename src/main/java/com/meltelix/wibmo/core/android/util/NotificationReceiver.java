/*
 * Broadcast receiver that asks CardFragment to stop its clipboard thread for any non-null intent;
 * the intent's action and extras are not inspected.
 */
package com.meltelix.wibmo.core.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meltelix.wibmo.wallet.account.CardFragment;

public class NotificationReceiver extends BroadcastReceiver {

	private boolean processing = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ( intent != null ) {
			CardFragment.stopClipboardThread();
		}
	}
}
