/*
 * Binds the recent-contacts fragment to its layout. The empty-list message and the list's
 * RecyclerView are found by id in the given root view and stored in the fragment, and a missing id
 * fails the bind. unbind() clears both fields and the target; calling it again throws
 * IllegalStateException.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoneyV2RecentContactFragment_ViewBinding<T extends SendMoneyV2RecentContactFragment> implements Unbinder {
  protected T target;

  public SendMoneyV2RecentContactFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.noTxnTextView = Utils.findRequiredViewAsType(source, R.id.history_notxn_text, "field 'noTxnTextView'", TextView.class);
    target.recContactView = Utils.findRequiredViewAsType(source, R.id.txnListView, "field 'recContactView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.noTxnTextView = null;
    target.recContactView = null;

    this.target = null;
  }
}
