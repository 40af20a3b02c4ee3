/*
 * Shows the circle-style dashboard. It inflates its layout, slides the whole content in from the
 * left with the platform slide_in_left animation, then sets up the action bar with the dashboard
 * title.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.meltelix.wibmo.core.android.base.DashboardBaseActivity;
import com.meltelix.wibmo.hdfc.R;

public class DashboardCircleActivity extends DashboardBaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		doOnCreatePreChecks();
		setContentView(R.layout.activity_dashboard_circle);
		// android.R.id.content is the root container that holds the layout set by setContentView,
		// so animating it moves the entire screen.
		ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
		Animation animation = AnimationUtils.loadAnimation(DashboardCircleActivity.this,
				android.R.anim.slide_in_left);
		vg.startAnimation(animation);
		initCustomActionBar(true, false);
		doOnCreatePostChecks();

		setActionBarTitle(getString(R.string.dashboard));

		doHouseKeeping();
	}

}
