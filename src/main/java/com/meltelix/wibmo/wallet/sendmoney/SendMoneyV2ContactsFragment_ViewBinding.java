/*
 * Binds the fragment's RecyclerView from the inflated layout into its listView field and clears it
 * again on unbind. The constructor requires the R.id.list view to exist and to be a RecyclerView,
 * and unbind may be called only once.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SendMoneyV2ContactsFragment_ViewBinding<T extends SendMoneyV2ContactsFragment> implements Unbinder
{
  protected T target;

  public SendMoneyV2ContactsFragment_ViewBinding(T target, View source)
  {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.list, "field 'listView'", RecyclerView.class);
  }

  @Override
  public void unbind()
  {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.listView = null;

    this.target = null;
  }
}
