/*
 * Assigns each of the activity's nine bound views by looking up its id in the source view and
 * checking its type, and clears them all again on unbind. The description string passed with each
 * lookup names the field in any error.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class SendMoneyV2DetailActivity_ViewBinding<T extends SendMoneyV2DetailActivity> implements Unbinder {
  protected T target;

  /**
   * An id that is missing or of the wrong type fails here, when binding, rather than later at
   * first use.
   */
  public SendMoneyV2DetailActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.profImg = Utils.findRequiredViewAsType(source, R.id.profile_img, "field 'profImg'", CircleImageView.class);
    target.phoneNumOrEmail = Utils.findRequiredViewAsType(source, R.id.value_phone_number, "field 'phoneNumOrEmail'", TextView.class);
    target.contactName = Utils.findRequiredViewAsType(source, R.id.value_phone_name, "field 'contactName'", TextView.class);
    target.btnSubmit = Utils.findRequiredViewAsType(source, R.id.button_send_money, "field 'btnSubmit'", Button.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.button_cancel, "field 'btnCancel'", Button.class);
    target.sendMoneyAmount = Utils.findRequiredViewAsType(source, R.id.sendmoney_amount, "field 'sendMoneyAmount'", EditText.class);
    target.sendMoneyDescription = Utils.findRequiredViewAsType(source, R.id.sendmoney_description, "field 'sendMoneyDescription'", EditText.class);
    target.spinnerContacts = Utils.findRequiredViewAsType(source, R.id.iputSpinner, "field 'spinnerContacts'", Spinner.class);
    target.sendMoneyWarningTxt = Utils.findRequiredViewAsType(source, R.id.textView_details, "field 'sendMoneyWarningTxt'", TextView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because target is cleared at the end of the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.profImg = null;
    target.phoneNumOrEmail = null;
    target.contactName = null;
    target.btnSubmit = null;
    target.btnCancel = null;
    target.sendMoneyAmount = null;
    target.sendMoneyDescription = null;
    target.spinnerContacts = null;
    target.sendMoneyWarningTxt = null;

    this.target = null;
  }
}
