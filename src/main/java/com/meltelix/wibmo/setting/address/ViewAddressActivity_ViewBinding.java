/*
 * Finds each of the eleven views this screen's layout must contain by id and stores them into
 * ViewAddressActivity's fields. unbind sets all eleven back to null and drops the target, and
 * calling it twice throws IllegalStateException.
 */
package com.meltelix.wibmo.setting.address;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class ViewAddressActivity_ViewBinding<T extends com.meltelix.wibmo.setting.address.ViewAddressActivity> implements Unbinder {
    protected T target;

    /**
     * Each lookup throws an exception naming the field when the view is missing or of a different
     * type, so a layout that drops an id fails here at binding rather than later.
     */
    public ViewAddressActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.alias = Utils.findRequiredViewAsType(source, R.id.alias_name, "field 'alias'", TextView.class);
        // addL1 is taken from the address_alias_name id; showAddress writes the address's first
        // line into it.
        target.addL1 = Utils.findRequiredViewAsType(source, R.id.address_alias_name, "field 'addL1'", TextView.class);
        target.addL2 = Utils.findRequiredViewAsType(source, R.id.address_line_2, "field 'addL2'", TextView.class);
        target.streetInfo = Utils.findRequiredViewAsType(source, R.id.street_info, "field 'streetInfo'", TextView.class);
        target.landMark = Utils.findRequiredViewAsType(source, R.id.land_mark, "field 'landMark'", TextView.class);
        target.zipcode = Utils.findRequiredViewAsType(source, R.id.zipcode, "field 'zipcode'", TextView.class);
        target.city = Utils.findRequiredViewAsType(source, R.id.city, "field 'city'", TextView.class);
        target.state = Utils.findRequiredViewAsType(source, R.id.state, "field 'state'", TextView.class);
        target.editAddress = Utils.findRequiredViewAsType(source, R.id.edit_address, "field 'editAddress'", FrameLayout.class);
        target.mapLyt = Utils.findRequiredViewAsType(source, R.id.map_frame_lyt, "field 'mapLyt'", LinearLayout.class);
        target.mapNote = Utils.findRequiredViewAsType(source, R.id.map_note, "field 'mapNote'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, and the second call is rejected rather than
        // ignored.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.alias = null;
        target.addL1 = null;
        target.addL2 = null;
        target.streetInfo = null;
        target.landMark = null;
        target.zipcode = null;
        target.city = null;
        target.state = null;
        target.editAddress = null;
        target.mapLyt = null;
        target.mapNote = null;

        this.target = null;
    }
}
