package com.meltelix.wibmo.contacts.synchandler;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.meltelix.wibmo.contacts.ContactsManager;

/**
 * Define a sync adapter for the app.
 *
 * <p>This class is instantiated in {@link SyncService}, which also binds SyncAdapter to the system.
 *
 * <p>The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * SyncService.
 */
public final class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static String tag = SyncAdapter.class.getSimpleName();

    /**
     * Constructor.
     */
    public SyncAdapter(Context context) {
        // true asks the framework to auto-initialize this adapter.
        super(context, true);
    }

    /*
     * The entire sync adapter runs in a background thread.
     */
    @Override
    public final void onPerformSync(Account account, Bundle extras, String authority,
    		ContentProviderClient provider, SyncResult syncResult) {
    	// The account, extras, authority and provider are ignored, so every sync runs the same
    	// recharge-contacts sync on the adapter's background thread.
    	ContactsManager.syncRechargeContacts(getContext());
    }
}
