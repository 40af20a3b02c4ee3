/*
 * Creates the recharge contact account as soon as it starts and finishes at once without showing a
 * screen. It registers the account with AccountManager, then reports the account name, type and a
 * fixed auth token both as the authenticator result and as the activity result. This completes the
 * request that AccountAuthenticator.addAccount began.
 */
package com.meltelix.wibmo.contacts.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import com.meltelix.wibmo.hdfc.R;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	private AccountManager accountManager;
	private static String logTag = AuthenticatorActivity.class.getSimpleName();
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, 
				"wibmoContact");
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, 
				getApplicationContext().getResources().getString(R.string.account_type_recharge));
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, "acmepay");
		final Account account = new Account("wibmoContact", 
				getApplicationContext().getResources().getString(R.string.account_type_recharge));
		
		// Save the new Recharge Contact Account in Android System Accounts Manager
		this.accountManager = AccountManager.get(this);
		// No password and no user data are stored; the name and type match those placed in the
		// result intent.
		accountManager.addAccountExplicitly(account, null, null);

		// Let the new Recharge Contact Account be notified to the Authenticator.
		this.setAccountAuthenticatorResult(intent.getExtras());
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
}
