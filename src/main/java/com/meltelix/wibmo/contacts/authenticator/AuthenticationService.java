/*
 * Bound service that lets the system account framework reach the authenticator; one authenticator
 * is built in onCreate and its binder is returned on each bind.
 */
package com.meltelix.wibmo.contacts.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class AuthenticationService extends Service {
	private AccountAuthenticator authenticator;
	private static final String LOG_TAG = "AuthenticationService";
	@Override
	public void onCreate() {
		Log.isLoggable(LOG_TAG, Log.VERBOSE);
		this.authenticator = new AccountAuthenticator(this);     
	}

	@Override
	public void onDestroy() {
		Log.isLoggable(LOG_TAG, Log.VERBOSE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.isLoggable(LOG_TAG, Log.VERBOSE);
		return authenticator.getIBinder();
	}
}
