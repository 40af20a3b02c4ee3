/*
 * Fills the activity's four view fields (list, empty text, type spinner and select-all box) with
 * the views found by id under the content root, and later clears them. Each lookup names its field
 * in the error raised when the id is missing or the view has another type.
 */
package com.meltelix.wibmo.wallet.notification;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SavedNotificationActivity_ViewBinding<T extends SavedNotificationActivity> implements Unbinder {
  protected T target;

  public SavedNotificationActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.recList = Utils.findRequiredViewAsType(source, R.id.notificationList, "field 'recList'", RecyclerView.class);
    target.noNotifications = Utils.findRequiredViewAsType(source, R.id.noNotifications, "field 'noNotifications'", TextView.class);
    target.notificationTypeSpinner = Utils.findRequiredViewAsType(source, R.id.notificationTypeSpinner, "field 'notificationTypeSpinner'", Spinner.class);
    target.selectAll = Utils.findRequiredViewAsType(source, R.id.selectAllNotification, "field 'selectAll'", CheckBox.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields drops the activity's references to its views.
    target.recList = null;
    target.noNotifications = null;
    target.notificationTypeSpinner = null;
    target.selectAll = null;

    this.target = null;
  }
}
