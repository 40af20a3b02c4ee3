/*
 * Connects EBillStatusActivity's view fields to the views under a given root view, looked up by
 * id, and sends clicks on the OK button to target.ok(). The constructor requires each view to
 * exist and have the expected type, and otherwise throws a message that names the field. unbind
 * clears every field and the click listener, and it may be called only once.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class EBillStatusActivity_ViewBinding<T extends EBillStatusActivity> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the click listener it set.
   */
  private View okButton;

  public EBillStatusActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.merchantNameView = Utils.findRequiredViewAsType(source, R.id.sm_status_to, "field 'merchantNameView'", TextView.class);
    target.amountView = Utils.findRequiredViewAsType(source, R.id.sm_status_amt_value, "field 'amountView'", TextView.class);
    target.titleView = Utils.findRequiredViewAsType(source, R.id.sm_status_title, "field 'titleView'", TextView.class);
    // The OK view is looked up once and used both as a field and as the click source, so the
    // failure message names both the field and the method.
    view = Utils.findRequiredView(source, R.id.sm_status_btnOkay, "field 'okButtonView' and method 'ok'");
    target.okButtonView = Utils.castView(view, R.id.sm_status_btnOkay, "field 'okButtonView'", TextView.class);
    okButton = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // double tap does not call ok() twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View v) {
        target.ok();
      }
    });
    target.merchantAckView = Utils.findRequiredViewAsType(source, R.id.sm_merchant_ack_value, "field 'merchantAckView'", TextView.class);
    target.txnIdView = Utils.findRequiredViewAsType(source, R.id.sm_status_ref_value, "field 'txnIdView'", TextView.class);
    target.merchantRefView = Utils.findRequiredViewAsType(source, R.id.sm_status_mref_value, "field 'merchantRefView'", TextView.class);
    target.ebillIdView = Utils.findRequiredViewAsType(source, R.id.sm_status_ebillid_value, "field 'ebillIdView'", TextView.class);
    target.sealImageView = Utils.findRequiredViewAsType(source, R.id.sm_status_image, "field 'sealImageView'", ImageView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here because target is set to null at the end of the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target.merchantNameView = null;
    target.amountView = null;
    target.titleView = null;
    target.okButtonView = null;
    target.merchantAckView = null;
    target.txnIdView = null;
    target.merchantRefView = null;
    target.ebillIdView = null;
    target.sealImageView = null;

    // Removing the listener means the view no longer refers to the activity through the anonymous
    // listener.
    okButton.setOnClickListener(null);
    okButton = null;

    this.target = null;
  }
}
