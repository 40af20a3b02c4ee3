/*
 * Shows the session's forced-action message from UserSession on a plain screen. Its close menu
 * item logs the user out rather than only finishing the screen.
 */
package com.meltelix.wibmo.core.android;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.hdfc.R;

public class ImpMsgActivity extends WibmoNonLoggedinActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		doOnCreatePreChecks();

		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.activity_imp_msg, null, false);
		setContentView(view);

		initCustomActionBar(false, true);

		doOnCreatePostChecks();

		((TextView) findViewById(R.id.fl_main_msg)).setText(UserSession.getForceActionMsg());

		doHouseKeeping();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// CoreHelper gets first pick of every item. Only items it does not claim reach the close
		// check and then the base class.
		boolean handled = CoreHelper.handleMenuItem(item, this);

		if (!handled) {
			if (item.getItemId() == R.id.menu_close) {
				// Closing here logs the user out instead of returning to the previous screen.
				UiUtils.logoutNow(this);
				handled = true;
			} else {
				handled = super.onOptionsItemSelected(item);
			}
		}

		return handled;
	}
}
