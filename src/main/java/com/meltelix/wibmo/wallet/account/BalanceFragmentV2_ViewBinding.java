/*
 * Binds the balance views of a BalanceFragmentV2 from a source view into the target's fields and
 * clears them again in unbind. Only abalTextView uses a required lookup, which throws when
 * R.id.ab_balance_vault is missing, while the other four fields are left null when their views are
 * absent.
 */
package com.meltelix.wibmo.wallet.account;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class BalanceFragmentV2_ViewBinding<T extends BalanceFragmentV2> implements Unbinder {
  protected T target;

  public BalanceFragmentV2_ViewBinding(T target, View source) {
    this.target = target;

    target.vaultClosed = Utils.findOptionalViewAsType(source, R.id.ab_balance_closed, "field 'vaultClosed'", LinearLayout.class);
    target.vaultOpen = Utils.findOptionalViewAsType(source, R.id.ab_balance_open, "field 'vaultOpen'", LinearLayout.class);
    target.abalTextView = Utils.findRequiredViewAsType(source, R.id.ab_balance_vault, "field 'abalTextView'", TextView.class);
    target.wibmoCardImageView = Utils.findOptionalViewAsType(source, R.id.ab_card_img, "field 'wibmoCardImageView'", ImageView.class);
    target.loadMoneyImageView = Utils.findOptionalViewAsType(source, R.id.ab_loadmoney_img, "field 'loadMoneyImageView'", ImageView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // The target is nulled at the end, so a second unbind reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.vaultClosed = null;
    target.vaultOpen = null;
    target.abalTextView = null;
    target.wibmoCardImageView = null;
    target.loadMoneyImageView = null;

    this.target = null;
  }
}
