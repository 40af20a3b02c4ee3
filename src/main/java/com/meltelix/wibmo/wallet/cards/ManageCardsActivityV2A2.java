/*
 * A single-list version of the manage-cards screen: the saved-cards fragment comes from the
 * layout, and an empty list opens a separate add-card activity with request code 0. A successful
 * add reloads the list. Any other result from that activity closes this screen as well.
 */
package com.meltelix.wibmo.wallet.cards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class ManageCardsActivityV2A2 extends WibmoLoggedinNonTopLevelActivity {
    private SavedCardFragmentV2 savedCardFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();
		setContentView(R.layout.activity_manage_cards_v2a2);
		doOnCreatePostChecks();

		// custom top bar
		initCustomActionBar(false, true);

		ButterKnife.bind(this);

		// Taken from the layout inflated above, so it must run after setContentView; the listener
		// assignment below needs the fragment to be present.
		savedCardFragment = (SavedCardFragmentV2)getSupportFragmentManager().findFragmentById(R.id.fragmentParentViewGroup);

		savedCardFragment.emptyListener = new CardActionListener() {

			@Override
			public void onCardSelected(String cardId) {
				savedCardFragment.cardId =cardId;
			}

			@Override
			public void onRefresh() {
				savedCardFragment.loadCards(activity);
			}

			@Override
			public void onNoCards() {
				Intent i = new Intent(activity, AddCardActivityV2A2.class);
                i.putExtra("useCompactLayout", false);
				startActivityForResult(i, 0);
			}
		};

		doHouseKeeping();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.close_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		if (item.getItemId() == android.R.id.home || item.getItemId() == R.id.menu_close) {
			// just close this activity
			finish();

		}
		else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips super and handles only request code 0, which only onNoCards starts.
        if (requestCode == 0) { // add card result
            if (resultCode == Activity.RESULT_OK) {
                if (savedCardFragment != null) {
                    savedCardFragment.loadCards(activity);
                }
            }
            else {
                finish();
            }
        }
	}
}
