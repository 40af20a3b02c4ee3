/*
 * Fills a notification row holder's six view fields with the views found by id in the row's root
 * view, and later clears them. The constructor must run before the holder reads any field. Each
 * findRequiredViewAsType call looks the id up under source and casts it to the given class. The
 * quoted field description is only used to name the field in the error raised when the view is
 * missing or has the wrong type.
 */
package com.meltelix.wibmo.wallet.notification;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SavedNotificationActivity$NotificationViewHolder_ViewBinding<T extends SavedNotificationActivity.NotificationViewHolder> implements Unbinder {
  protected T target;

  public SavedNotificationActivity$NotificationViewHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.notificationMainDesc = Utils.findRequiredViewAsType(source, R.id.notification_main_desc, "field 'notificationMainDesc'", TextView.class);
    target.notificationSubDesc = Utils.findRequiredViewAsType(source, R.id.notification_sub_desc, "field 'notificationSubDesc'", TextView.class);
    target.notificationTime = Utils.findRequiredViewAsType(source, R.id.notification_date_time, "field 'notificationTime'", TextView.class);
    target.offerImage = Utils.findRequiredViewAsType(source, R.id.offerImage, "field 'offerImage'", ImageView.class);
    target.notificationLayout = Utils.findRequiredViewAsType(source, R.id.notificationLayout, "field 'notificationLayout'", LinearLayout.class);
    target.selNotification = Utils.findRequiredViewAsType(source, R.id.selectNotification, "field 'selNotification'", CheckBox.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // unbind can succeed only once: it sets target to null at the end, so a second call takes this
    // branch and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields drops the holder's references to the row's views.
    target.notificationMainDesc = null;
    target.notificationSubDesc = null;
    target.notificationTime = null;
    target.offerImage = null;
    target.notificationLayout = null;
    target.selNotification = null;

    this.target = null;
  }
}
