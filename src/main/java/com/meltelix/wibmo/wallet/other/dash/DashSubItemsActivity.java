/*
 * Hosts the dashboard sub-item screen. It takes a category title, a list URL and a slide JSON URL
 * from the launching intent, or from saved state after recreation. It then inflates the layout and
 * uses the title in the action bar. The two URL fields are package-visible, and
 * DashSubItemsFragment reads them after casting its host to this class.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.os.Bundle;
import android.view.MenuItem;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;

public class DashSubItemsActivity extends WibmoLoggedinNonTopLevelActivity {
	private String categoryTitle;
    String urlToUse;
    String slideJsonUrl;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle bundle = getIntent().getExtras();

		// A null saved state means a fresh start, so the intent extras are used. After recreation
		// the saved copies are used instead. The keys must match the ones written in
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			if (bundle != null) {
				categoryTitle = bundle.getString("categorytitle");
                urlToUse = bundle.getString("url_to_use");
                slideJsonUrl = bundle.getString("slide_json_url");
			}
		} else {
			categoryTitle = savedInstanceState.getString("categorytitle");
            urlToUse = savedInstanceState.getString("url_to_use");
            slideJsonUrl = savedInstanceState.getString("slide_json_url");
		}

		doOnCreatePreChecks();
		setContentView(R.layout.activity_dash_sub_item);
		doOnCreatePostChecks();
		initCustomActionBar(false, true);
		setActionBarTitle(categoryTitle);
		doHouseKeeping();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		// Stores all three values so that recreation restores the same title and URLs without
		// needing the intent extras.
		savedInstanceState.putString("categorytitle", categoryTitle);
		savedInstanceState.putString("url_to_use", urlToUse);
		savedInstanceState.putString("slide_json_url", slideJsonUrl);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home button simply finishes this screen and returns to whatever launched
		// it.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
