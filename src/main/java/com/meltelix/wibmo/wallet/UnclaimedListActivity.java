/*
 * Hosts UnclaimedFragment and refreshes it on every start and when the refresh menu item is
 * chosen. Up, back, and a successful claim that leaves a single fund all close the list. Before
 * closing, each of these opens the themed home screen when this activity is on top.
 */
package com.meltelix.wibmo.wallet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class UnclaimedListActivity extends WibmoLoggedinNonTopLevelActivity {

	private UnclaimedFragment unclaimedFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();
		Bundle bundleFromActivity = getIntent().getExtras();
		if (bundleFromActivity != null) {
			bundleFromActivity.getString("wibmo.wallet.account.refresh");
		}

		setContentView(R.layout.activity_wallet_unclaimed_list);
		doOnCreatePostChecks();
		initCustomActionBar(false, true);
		// Must come after setContentView, because the fragment is declared in that layout and
		// cannot be found before it is inflated.
		unclaimedFragment = (UnclaimedFragment) getSupportFragmentManager()
				.findFragmentById(R.id.unclaimedFragment);

		if (!UserSession.isLoggedIntoApp(this)) {
			UserSession.setLoggedIntoApp(this);
		}
		doHouseKeeping();
	}

	private void openHome() {
		Intent backHomeIntent = new Intent(this, UserSession.getThemeActivityClass(this));
		backHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backHomeIntent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retn = true;
		// For the up button, this behaves the same as onBackPressed.
		if (item.getItemId() == android.R.id.home) {
			if (UiUtils.isTopActivity(this)) {
				openHome();
			}
			finish();
		} else if (item.getItemId() == R.id.menu_refresh) {
			unclaimedFragment.refresh();
		} else {
			retn = super.onOptionsItemSelected(item);
		}
		return retn;
	}

	@Override
	@SuppressLint("NewApi")
	public void onBackPressed() {
		if (UiUtils.isTopActivity(this)) {
			openHome();
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Acts only on request code 303 with RESULT_OK, and only when the session still reports
		// exactly one unclaimed fund.
		if (resultCode == RESULT_OK && requestCode == 303) {
			if (UserSession.getUnClaimedFunds() != null
					&& UserSession.getUnClaimedFunds().size() == 1) {
				if (UiUtils.isTopActivity(this)) {
					openHome();
				}
				finish();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Because refresh runs on every start, returning to this screen reloads the list; the
		// fragment's refreshing flag ignores a call while one is already running.
		unclaimedFragment.refresh();
	}
}
