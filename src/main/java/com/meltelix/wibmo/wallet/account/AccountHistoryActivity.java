/*
 * Shows the account's transaction history on a logged-in screen whose layout hosts a
 * HistoryFragmentV2. An intent extra can mark the history cache fresh and ask for a refresh before
 * the fragment is set up. The fragment is then configured (no border, reload on success, title row
 * collapsed) and told to refresh its transactions. The action bar menu offers a manual refresh
 * and, when a resource flag allows it, a filter screen whose result comes back through
 * onActivityResult and is applied to the fragment.
 */
package com.meltelix.wibmo.wallet.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;

public class AccountHistoryActivity extends WibmoLoggedinTopLevelActivity {

	private HistoryFragmentV2 historyFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		doOnCreatePreChecks();

		Bundle extras = getIntent().getExtras();
		// Only the exact string "true" sets the flags; a missing bundle, a missing key or any
		// other value leaves the session flags as they were.
		String refreshHistory = extras != null ? extras.getString("wibmo.wallet.account.refresh") : null;
		if("true".equals(refreshHistory)) {
			UserSession.setHistoryCacheFresh(true);
			UserSession.setRefreshHistory(true);
		}
		
		setContentView(R.layout.activity_wallet_account_history);
		
		doOnCreatePostChecks();
		
		// Initialize action bar
		initCustomActionBar(true, false);
		
		historyFragment = (HistoryFragmentV2)getSupportFragmentManager().findFragmentById(R.id.historyFragment);

		// change the border - only for this case
		historyFragment.showBorder = false;
		// reload whenever in success
		historyFragment.reloadOnSuccess = true;
		// Zero width and height collapse the fragment's title row without changing its visibility.
		historyFragment.historyTitleLayout.setLayoutParams(new LinearLayout.LayoutParams(0,0));
		
		historyFragment.refreshTransactions();
		

		doHouseKeeping();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.account_activity_refresh, menu);
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Context appContext = getApplicationContext();
        // The flag is read again each time the menu is prepared. menu_filter must exist in
        // account_activity_refresh, since the found item is used directly.
        boolean enableFilters = appContext.getResources().getBoolean(R.bool.enable_txn_filter_support);
        MenuItem menuItem = menu.findItem(R.id.menu_filter);
        if( enableFilters ) {
        	menuItem.setVisible(true);
        } else {
        	menuItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Items handled here report true; any other item gets the superclass answer.
    	boolean ret = true;

        if (item.getItemId() == R.id.menu_refresh) {
    		// The same session flag that the refresh extra sets in onCreate is raised before the
    		// fragment reloads.
    		UserSession.setRefreshHistory(true);
        	historyFragment.refreshTransactions();
        } else if (item.getItemId() == R.id.menu_filter) {
	        Intent intent = new Intent(getActivity(), TransactionFilterActivity.class);
	        // Request code 106 must match the check in onActivityResult.
	        startActivityForResult(intent, 106);
        } else {
        	ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results, other request codes and a null intent are ignored. fundFlow or
		// txnType is still null if the filter screen did not put that extra.
		if( resultCode == Activity.RESULT_OK 
				&& requestCode == 106
				&& data != null) {
	        String fundFlow = data.getStringExtra("fundFlow");
	        ArrayList<String> txnType = data.getStringArrayListExtra("txnType");
			
			// apply filters reset in any case
			historyFragment.applyFilters(fundFlow, txnType, true);
		}
	}
}
