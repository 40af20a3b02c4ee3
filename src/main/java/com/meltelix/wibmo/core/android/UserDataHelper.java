/*
 * Reads the device owner's name from two sources: the contacts Profile row, and the first Google
 * account.
 */
package com.meltelix.wibmo.core.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;

import com.bugsnag.android.Bugsnag;

public final class UserDataHelper {

	@SuppressLint("NewApi")
	public static String getProfileDisplayName(Activity activity) {
		String result = "";
		// Returns the empty string below API 14, or when the profile cursor is null, empty or has
		// no columns. Any error is reported to Bugsnag and also yields it, and finally closes the
		// cursor on every path.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Cursor c = null;
			try {
				c = activity.getApplication().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null,
						null, null, null);

				if (c == null || !c.moveToFirst() || c.getColumnCount() == 0) {
					return result;
				}

				return c.getString(c.getColumnIndex("display_name"));
			} catch (Throwable e) {
				Bugsnag.notify(e);
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return result;
	}

	public static String getGoogleAccountName(Context context) {
		AccountManager manager = AccountManager.get(context);
		Account[] accounts = manager.getAccountsByType("com.google");
		Account account = null;
		// Null when no Google account is registered.
		if (accounts.length > 0) {
			account = accounts[0];
		}

		return account != null ? account.name : null;
	}
}
