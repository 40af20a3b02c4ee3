/*
 * Fills the dashboard activity's @BindView fields from views found in the source view and clears
 * them again in unbind. The wallet, shopping and bill-pay tiles use required lookups, which throw
 * when the view is missing. The other five fields use optional lookups that leave the field null,
 * which is why the activity checks them before use. The binding keeps its target until unbind.
 */
package com.meltelix.wibmo.wallet.other.dash;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class DashboardS6Activity_ViewBinding<T extends DashboardS6Activity> implements Unbinder {
	protected T target;

	public DashboardS6Activity_ViewBinding(T target, View source) {
		this.target = target;

		target.lastLoginTextView = Utils.findOptionalViewAsType(source, R.id.main_lastlogin_value, "field 'lastLoginTextView'", TextView.class);
		target.nameTextView = Utils.findOptionalViewAsType(source, R.id.main_hi_name_value, "field 'nameTextView'", TextView.class);
		target.walletTitle = Utils.findRequiredViewAsType(source, R.id.ll_wallet, "field 'walletTitle'", LinearLayout.class);
		target.shoppingTitle = Utils.findRequiredViewAsType(source, R.id.ll_shopping, "field 'shoppingTitle'", LinearLayout.class);
		target.billpayTitle = Utils.findRequiredViewAsType(source, R.id.ll_recharge_billpay, "field 'billpayTitle'", LinearLayout.class);
		target.lastLoginLayout = Utils.findOptionalViewAsType(source, R.id.main_last_login, "field 'lastLoginLayout'", LinearLayout.class);
		target.balFragmentLayout = Utils.findOptionalViewAsType(source, R.id.balFragmentLayout, "field 'balFragmentLayout'", FrameLayout.class);
		target.swipeRefreshLayout = Utils.findOptionalViewAsType(source, R.id.balSwipeRefreshLayout, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
	}

	@Override
	public void unbind() {
		T target = this.target;
		// target is set to null at the end of unbind, so a second call throws here.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.lastLoginTextView = null;
		target.nameTextView = null;
		target.walletTitle = null;
		target.shoppingTitle = null;
		target.billpayTitle = null;
		target.lastLoginLayout = null;
		target.balFragmentLayout = null;
		target.swipeRefreshLayout = null;

		this.target = null;
	}
}
