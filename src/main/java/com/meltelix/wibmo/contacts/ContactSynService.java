/*
 * Runs the recharge contact sync on the IntentService worker thread for each incoming intent, but
 * only when the build resource enables the feature and the user has turned on contact sync for
 * recharge.
 */
package com.meltelix.wibmo.contacts;

import android.app.IntentService;
import android.content.Intent;

import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;

public class ContactSynService extends IntentService {
	private static String logTag = ContactSynService.class.getSimpleName();
	
	public ContactSynService() {
		super("Acmepay ContactSynService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Both switches are read again for every intent, so a preference change takes effect on
		// the next request.
		if(getApplicationContext().getResources().getBoolean(R.bool.enable_contact_sync_service) 
				&& AppPreferenceUtils.isSyncContactsForRechargeEnabled(getApplicationContext())){
			ContactsManager.syncRechargeContacts(getApplicationContext());
		}
	}
}
