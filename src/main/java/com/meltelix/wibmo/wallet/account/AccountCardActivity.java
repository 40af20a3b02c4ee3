/*
 * Hosts the card fragment on a logged-in top-level screen: base-class checks run around setting
 * the layout, then the action bar is built, the fragment is refreshed, and the bar is titled with
 * the program name followed by the card label.
 */
package com.meltelix.wibmo.wallet.account;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class AccountCardActivity extends WibmoLoggedinTopLevelActivity {

	private CardFragment cardFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		doOnCreatePreChecks();
		
		Bundle extras = getIntent().getExtras();
		
		setContentView(R.layout.activity_wallet_account_linkedcard);
		
		doOnCreatePostChecks();
		
		// Initialize action bar
		initCustomActionBar(true, false);
		
		// The fragment is declared in the layout, so this lookup only works after setContentView
		// above.
		cardFragment = (CardFragment)getSupportFragmentManager().findFragmentById(R.id.cardFragment);
		cardFragment.refresh();
		
    	setActionBarTitle(wibmoProgram.getProgramName() + " " + this.getString(R.string.label_card));

		doHouseKeeping();
	}
}
