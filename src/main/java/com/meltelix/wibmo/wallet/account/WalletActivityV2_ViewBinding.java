/*
 * Butter Knife view binding for WalletActivityV2: the constructor copies seven views from the
 * source hierarchy into the activity's fields, and unbind() sets those fields and its own target
 * back to null.
 */
package com.meltelix.wibmo.wallet.account;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class WalletActivityV2_ViewBinding<T extends WalletActivityV2> implements Unbinder {
  protected T target;

  public WalletActivityV2_ViewBinding(T target, View source) {
    this.target = target;

    // findOptionalViewAsType returns null rather than failing when an id is absent, which lets one
    // binding serve every wallet layout variant; a found view of the wrong type still throws.
    target.quickPayTextView = Utils.findOptionalViewAsType(source, R.id.quick_pay, "field 'quickPayTextView'", TextView.class);
    target.manageCardTextView = Utils.findOptionalViewAsType(source, R.id.manage_card, "field 'manageCardTextView'", TextView.class);
    target.ecardTextView = Utils.findOptionalViewAsType(source, R.id.ecard, "field 'ecardTextView'", TextView.class);
    target.input = Utils.findOptionalViewAsType(source, R.id.amount_ecard, "field 'input'", EditText.class);
    target.imgAddMoney = Utils.findOptionalViewAsType(source, R.id.add_money, "field 'imgAddMoney'", LinearLayout.class);
    target.virtualCard = Utils.findOptionalViewAsType(source, R.id.wallet_card, "field 'virtualCard'", LinearLayout.class);
    target.balanceFragmentLayout = Utils.findOptionalViewAsType(source, R.id.balanceFragmentLayout, "field 'balanceFragmentLayout'", FrameLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Calling unbind() twice throws here, because the first call ends by clearing this.target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.quickPayTextView = null;
    target.manageCardTextView = null;
    target.ecardTextView = null;
    target.input = null;
    target.imgAddMoney = null;
    target.virtualCard = null;
    target.balanceFragmentLayout = null;

    this.target = null;
  }
}
