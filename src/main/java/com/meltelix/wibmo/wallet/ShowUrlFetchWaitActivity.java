package com.meltelix.wibmo.wallet;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.meltelix.wibmo.core.QrUrlClient;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.handler.UrlTask;
import com.meltelix.wibmo.core.android.qco.QCOCheckoutPresenter;
import com.meltelix.wibmo.hdfc.R;

public class ShowUrlFetchWaitActivity extends WibmoLoggedinNonTopLevelActivity {

	private Context context = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		String merchantUrl = null;
		// With no extras, the activity finishes before any layout or pre-checks run.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			merchantUrl = bundle.getString("url");
		}
		if (merchantUrl == null) {
			finish();
			return;
		}

		doOnCreatePreChecks();

		setContentView(R.layout.activity_show_url_fetch_wait);
		doOnCreatePostChecks();
		// The action bar anf hence view has been created at this stage
		initCustomActionBar(false, true);

		// URLs with the QCO prefix go to checkout only when isValidQrUrl accepts them. Otherwise
		// nothing starts and the wait screen stays. All other URLs are loaded directly.
		if (merchantUrl.startsWith(getString(R.string.qco_startswith_url))) {//handling qco way
			if(QrUrlClient.isValidQrUrl(this, merchantUrl)) {
				QCOCheckoutPresenter qcoCheckoutPresenter = new QCOCheckoutPresenter(this);
				qcoCheckoutPresenter.finishOnSuccess = true;
				qcoCheckoutPresenter.startCheckout(merchantUrl);//start checkout with the url
			}
		} else {//handling direct merchant way
		  new UrlTask(this).loadUrl(merchantUrl);
		}
		doHouseKeeping();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.ok_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = false;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			retVal = true;
		} else {
			if (id == R.id.menu_close) {
				finish();
			}
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}
}
