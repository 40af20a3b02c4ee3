/*
 * Creates one SyncAdapter when the service starts and gives its binder to the system on each bind.
 */
package com.meltelix.wibmo.contacts.synchandler;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
	private static String tag = SyncService.class.getSimpleName();
	/**
	 * The lock makes concurrent onCreate calls build only one adapter, which all instances share
	 * through the static field.
	 */
	private static final Object lock = new Object();
	private static SyncAdapter syncAdapter = null;
	
	@Override
	public void onCreate() {
		synchronized(lock) {
			if(syncAdapter == null)
			syncAdapter = new SyncAdapter(getApplicationContext());
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Android runs onCreate before onBind, so the adapter exists here.
		return syncAdapter.getSyncAdapterBinder();
	}

}
