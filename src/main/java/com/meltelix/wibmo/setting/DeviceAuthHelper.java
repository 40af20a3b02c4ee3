/*
 * Keeps the system keyguard service and uses it to decide whether the user must confirm the device
 * lock again, and to open the system credential screen. init must run before the other two
 * methods, because both read the static field it sets.
 */
package com.meltelix.wibmo.setting;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.meltelix.wibmo.core.UserSession;
import com.telrovan.R;

public final class DeviceAuthHelper {

	private static KeyguardManager keyguardManager;
	private static String tag = "DeviceAuthHelper";

	/**
	 * Any failure here is swallowed, which leaves the field null.
	 */
	public static void init(Application app) {
		try {
			keyguardManager = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns true only on a device with a secure lock when the token time is zero or less, or
	 * older than five minutes with no activity in the last minute; for example, a token 6 minutes
	 * old with last activity 2 minutes ago gives true.
	 */
	public static boolean isAuthValid() {

		boolean auth = false;
		new StringBuilder("UserData.getLastLogin()").append(UserSession.getLastLoginTime());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && keyguardManager.isKeyguardSecure()) {
			final long authTokenTime = UserSession.getAuthTokenTime();
			// still valid when authenticated within 5 minutes or active within the last minute
			final boolean toDate = (authTokenTime > 0) ? (300000L < System.currentTimeMillis() - authTokenTime
					? 60000L >= System.currentTimeMillis() - UserSession.getLastActivity() : true) : false;

			if (!toDate) {
				auth = true;
			}
		}
		return auth;

	}

	/**
	 * Below Android 5.0 the thrown error is caught by the outer handler, so nothing is shown. A
	 * null intent, which keyguard returns when no secure lock is set, also shows nothing. The
	 * result comes back with request code 1.
	 */
	public static void promptDeviceCredential(Activity activity) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				throw new IllegalArgumentException(activity.getResources().getString(
						R.string.error_generic_try_after_st));
			}

			Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(null, null);
			if (intent != null) {

				intent.putExtra("android.app.extra.TITLE", activity.getResources().getString(
						R.string.app_name));
				intent.putExtra("android.app.extra.DESCRIPTION", "Please Authenticate!");
				activity.startActivityForResult(intent, 1);
			}
		} catch (Throwable e) {
		}
	}
}
