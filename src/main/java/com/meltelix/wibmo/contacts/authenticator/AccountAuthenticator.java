/*
 * Authenticator for the recharge contact account type, exposed to the system through
 * AuthenticationService. Adding an account returns an intent that opens AuthenticatorActivity,
 * which creates the account. The other operations return fixed bundles or null, or throw, and none
 * of them checks a password or token.
 */
package com.meltelix.wibmo.contacts.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meltelix.wibmo.hdfc.R;

public final class AccountAuthenticator extends AbstractAccountAuthenticator {
	
	private final Context context;
	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}
	
	@Override
	public final Bundle addAccount(
			AccountAuthenticatorResponse response,
			String accountType,
			String authTokenType,
			String[] requiredFeatures,
			Bundle options)
	throws NetworkErrorException {
		// Returning KEY_INTENT instead of an account makes AccountManager start the activity; the
		// response is passed in the intent so the activity can report its result back to the
		// caller.
		final Intent intent = new Intent(this.context, AuthenticatorActivity.class);
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}

	@Override
	public final Bundle confirmCredentials(
			AccountAuthenticatorResponse response,
			Account account,
			Bundle options) {
		return null;
	}

	@Override
	public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) 
	throws NetworkErrorException {
		// The bundle carries the account name and the configured account type but no KEY_AUTHTOKEN
		// entry.
		final Bundle b = new Bundle();
		b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		b.putString(AccountManager.KEY_ACCOUNT_TYPE, this.context.getResources().getString(R.string.account_type_recharge));
		return b;
	}

	@Override
	public final String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
		// Every feature query is answered false, whatever features are asked for.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public final Bundle updateCredentials(
			AccountAuthenticatorResponse response,
			Account account,
			String authTokenType,
			Bundle loginOptions) {
		return null;
	}
}
