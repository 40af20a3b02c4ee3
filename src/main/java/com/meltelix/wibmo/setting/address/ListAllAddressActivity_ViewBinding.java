/*
 * Finds this screen's RecyclerView and empty-state TextView by id and stores them into the
 * activity's fields. unbind clears both fields and the target, and a second unbind throws
 * IllegalStateException.
 */
package com.meltelix.wibmo.setting.address;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ListAllAddressActivity_ViewBinding<T extends ListAllAddressActivity> implements Unbinder {
    protected T target;

    public ListAllAddressActivity_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType fails when the id is missing or the view is of another type.
        target.addressView = Utils.findRequiredViewAsType(source, R.id.addressView, "field 'addressView'", RecyclerView.class);
        target.noAddressText = Utils.findRequiredViewAsType(source, R.id.no_add_linked_text, "field 'noAddressText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.addressView = null;
        target.noAddressText = null;

        this.target = null;
    }
}
