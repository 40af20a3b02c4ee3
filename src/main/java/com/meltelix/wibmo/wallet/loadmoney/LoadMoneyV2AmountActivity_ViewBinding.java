/*
 * Attaches the amount-entry screen's widgets to fields of a LoadMoneyV2AmountActivity and later
 * detaches them. The constructor looks up each widget by resource id inside the given source view
 * and stores it on the target, and unbind nulls those same eight fields before dropping the
 * target.
 */
package com.meltelix.wibmo.wallet.loadmoney;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class LoadMoneyV2AmountActivity_ViewBinding<T extends LoadMoneyV2AmountActivity> implements Unbinder {
  protected T target;

  /**
   * Each lookup is required and typed, so a missing id or a view of the wrong class fails here
   * with the quoted field name in the error, not later as a null field.
   */
  public LoadMoneyV2AmountActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.inputAmntTxt = Utils.findRequiredViewAsType(source, R.id.edit_amount, "field 'inputAmntTxt'", EditText.class);
    target.btnHundred = Utils.findRequiredViewAsType(source, R.id.btn_100, "field 'btnHundred'", Button.class);
    target.btnTwoHundred = Utils.findRequiredViewAsType(source, R.id.btn_200, "field 'btnTwoHundred'", Button.class);
    target.btnFiveHundred = Utils.findRequiredViewAsType(source, R.id.btn_500, "field 'btnFiveHundred'", Button.class);
    target.btnThousand = Utils.findRequiredViewAsType(source, R.id.btn_1000, "field 'btnThousand'", Button.class);
    target.btnLoadMoney = Utils.findRequiredViewAsType(source, R.id.button_load_money, "field 'btnLoadMoney'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.button_cancel, "field 'btnCancel'", Button.class);
    target.loadMoneyWarningTxt = Utils.findRequiredViewAsType(source, R.id.textView_details, "field 'loadMoneyWarningTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A null target means unbind already ran, so a second call throws rather than silently
    // succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.inputAmntTxt = null;
    target.btnHundred = null;
    target.btnTwoHundred = null;
    target.btnFiveHundred = null;
    target.btnThousand = null;
    target.btnLoadMoney = null;
    target.btnCancel = null;
    target.loadMoneyWarningTxt = null;

    // Clearing the reference last makes the null check above the guard against a repeated unbind.
    this.target = null;
  }
}
