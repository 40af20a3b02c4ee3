/*
 * Sets EBillActivity's four TextView fields from a root view and wires the pay button to
 * target.pay() through a debouncing click listener. unbind clears the fields and the listener
 * again and then drops the target.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class EBillActivity_ViewBinding<T extends EBillActivity> implements Unbinder
{
  protected T target;

  private View view2131755398;

  public EBillActivity_ViewBinding(final T target, View source)
  {
    this.target = target;

    target.merchantName = Utils.findRequiredViewAsType(source, R.id.ebill_merchant_name, "field 'merchantName'", TextView.class);
    target.amount = Utils.findRequiredViewAsType(source, R.id.ebill_amount, "field 'amount'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.ebill_title, "field 'title'", TextView.class);
    // The pay button is looked up once as a View, cast for the field and kept in view2131755398 so
    // that unbind can remove its click listener.
    View view = Utils.findRequiredView(source, R.id.ebill_pay_button, "field 'payButton' and method 'pay'");
    target.payButton = Utils.castView(view, R.id.ebill_pay_button, "field 'payButton'", TextView.class);
    view2131755398 = view;
    view.setOnClickListener(new DebouncingOnClickListener()
    {
      @Override
      public void doClick(View v)
      {
        target.pay();
      }
    });
  }

  @Override
  public void unbind()
  {
    T target = this.target;
    // A second unbind call throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.merchantName = null;
    target.amount = null;
    target.title = null;
    target.payButton = null;

    // Removing the listener stops later clicks from reaching a target whose fields have been
    // cleared.
    view2131755398.setOnClickListener(null);
    view2131755398 = null;

    this.target = null;
  }
}
