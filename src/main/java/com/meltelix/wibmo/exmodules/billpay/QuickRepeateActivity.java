/*
 * Logged-in top-level screen that inflates activity_quick_repeate between the base class's pre-
 * and post-checks, then sets up the custom action bar and housekeeping.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.os.Bundle;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class QuickRepeateActivity extends WibmoLoggedinTopLevelActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		setContentView(R.layout.activity_quick_repeate);

		doOnCreatePostChecks();

		initCustomActionBar(true , false);

		doHouseKeeping();
	}
}
