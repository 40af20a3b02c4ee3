/*
 * Connects ListDeviceFragment's two bound fields to views in the inflated layout and clears them
 * again on unbind.
 */
package com.meltelix.wibmo.setting.device;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ListDeviceFragment_ViewBinding<T extends ListDeviceFragment> implements Unbinder {
  protected T target;

  public ListDeviceFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if the id is missing from the layout or the view has another type, naming the field
    // in the message.
    target.noDeviceTextView = Utils.findRequiredViewAsType(source, R.id.nodevice_text, "field 'noDeviceTextView'", TextView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.deviceListView, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.noDeviceTextView = null;
    target.listView = null;

    this.target = null;
  }
}
