/*
 * Points each received broadcast at PNIntentService in the same package and starts it under a wake
 * lock, which that service releases when it finishes.
 */
package app.sdk.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class PNBroadcastReceiver extends WakefulBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName comp = new ComponentName(context.getPackageName(), PNIntentService.class.getName());
		startWakefulService(context, (intent.setComponent(comp)));
	}
}
