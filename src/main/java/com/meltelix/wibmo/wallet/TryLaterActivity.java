/*
 * Shows a static try-later screen that needs no login, running the base class's pre-checks,
 * layout, post-checks and action bar setup in that order.
 */
package com.meltelix.wibmo.wallet;

import android.os.Bundle;
import android.view.MenuItem;

import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.hdfc.R;

public class TryLaterActivity extends WibmoNonLoggedinActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    doOnCreatePreChecks();

    setContentView(R.layout.activity_try_later);

    doOnCreatePostChecks();

    // The action bar anf hence view has been created at this stage
    initCustomActionBar(false, true);

    doHouseKeeping();
  }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultFlag = false;
		int id = item.getItemId();
		// Home just closes the screen; other items go to the base class.
		if (id == android.R.id.home) {
			finish();
			resultFlag = true;
		} else {
			resultFlag = super.onOptionsItemSelected(item);
		}
		return resultFlag;
	}
}
