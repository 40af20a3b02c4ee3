/*
 * Binds the card-limits screen's views to its activity and releases them again. The constructor
 * looks up eleven views by resource id in the given source view and stores each one, typed, in the
 * matching field of the target. If a view is missing or has the wrong type, Butter Knife throws,
 * and the quoted field name appears in the message. unbind() nulls the same fields and then drops
 * its own reference to the target, so it can succeed only once per binding.
 */
package com.meltelix.wibmo.setting;

import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ManageCardLimitsActivity_ViewBinding<T extends ManageCardLimitsActivity> implements Unbinder {
  /**
   * Holds the activity only between construction and unbind(); unbind() uses its null value to
   * detect a second call.
   */
  protected T target;

  public ManageCardLimitsActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted description serves only the exception message when the id is absent or the view
    // cannot be cast to the requested class.
    target.cardListSpinner = Utils.findRequiredViewAsType(source, R.id.spinner_card_list, "field 'cardListSpinner'", Spinner.class);
    target.cardInfoView = Utils.findRequiredViewAsType(source, R.id.card_info, "field 'cardInfoView'", TextView.class);
    target.dayLimitCountSeekbar = Utils.findRequiredViewAsType(source, R.id.day_limit_count_seekbar, "field 'dayLimitCountSeekbar'", AppCompatSeekBar.class);
    target.dayLimitCountInput = Utils.findRequiredViewAsType(source, R.id.day_limit_count_input, "field 'dayLimitCountInput'", EditText.class);
    target.dayLimitValueSeekbar = Utils.findRequiredViewAsType(source, R.id.day_limit_value_seekbar, "field 'dayLimitValueSeekbar'", AppCompatSeekBar.class);
    target.dayLimitValueInput = Utils.findRequiredViewAsType(source, R.id.day_limit_value_input, "field 'dayLimitValueInput'", EditText.class);
    target.monthLimitCountSeekbar = Utils.findRequiredViewAsType(source, R.id.month_limit_count_seekbar, "field 'monthLimitCountSeekbar'", AppCompatSeekBar.class);
    target.monthLimitCountInput = Utils.findRequiredViewAsType(source, R.id.month_limit_count_input, "field 'monthLimitCountInput'", EditText.class);
    target.monthLimitValueSeekbar = Utils.findRequiredViewAsType(source, R.id.month_limit_value_seekbar, "field 'monthLimitValueSeekbar'", AppCompatSeekBar.class);
    target.monthLimitValueInput = Utils.findRequiredViewAsType(source, R.id.month_limit_value_input, "field 'monthLimitValueInput'", EditText.class);
    target.updateButton = Utils.findRequiredViewAsType(source, R.id.btn_update, "field 'updateButton'", Button.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.cardListSpinner = null;
    target.cardInfoView = null;
    target.dayLimitCountSeekbar = null;
    target.dayLimitCountInput = null;
    target.dayLimitValueSeekbar = null;
    target.dayLimitValueInput = null;
    target.monthLimitCountSeekbar = null;
    target.monthLimitCountInput = null;
    target.monthLimitValueSeekbar = null;
    target.monthLimitValueInput = null;
    target.updateButton = null;

    // Cleared last, so a repeated unbind() fails at the check above instead of silently nulling
    // the fields again.
    this.target = null;
  }
}
