/*
 * Binds a recent-contact row holder to its views. The constructor finds the name text, profile
 * image and access-string text by id in the row view and stores them in the holder's fields, and
 * it fails if any id is absent. unbind() nulls those fields and the target, so only one call works
 * and a second call throws IllegalStateException.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoneyV2RecentContactFragment$TransactionViewHolder_ViewBinding<T extends SendMoneyV2RecentContactFragment.TransactionViewHolder> implements Unbinder {
  protected T target;

  public SendMoneyV2RecentContactFragment$TransactionViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.nameView = Utils.findRequiredViewAsType(source, R.id.history_txnrow_narration, "field 'nameView'", TextView.class);
    target.imgProf = Utils.findRequiredViewAsType(source, R.id.recent_prof_pic, "field 'imgProf'", ImageView.class);
    target.accessStingView = Utils.findRequiredViewAsType(source, R.id.history_phone_email, "field 'accessStingView'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.nameView = null;
    target.imgProf = null;
    target.accessStingView = null;

    this.target = null;
  }
}
