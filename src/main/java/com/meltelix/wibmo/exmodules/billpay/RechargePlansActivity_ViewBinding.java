/*
 * Binds the six annotated view fields of RechargePlansActivity by resource id from a source view,
 * and sets them back to null on unbind.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class RechargePlansActivity_ViewBinding<T extends RechargePlansActivity> implements Unbinder {
    protected T target;

    public RechargePlansActivity_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the view is missing or has the wrong type; the quoted
        // field name goes into that error message.
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.setting_a2_viewpager, "field 'viewPager'", ViewPager.class);
        target.slidingTab = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'slidingTab'", TabLayout.class);
        target.circleListSpinner = Utils.findRequiredViewAsType(source, R.id.circleSpinner, "field 'circleListSpinner'", Spinner.class);
        target.operatorSpinner = Utils.findRequiredViewAsType(source, R.id.operatorSpinner, "field 'operatorSpinner'", Spinner.class);
        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", LinearLayout.class);
        target.noPlansText = Utils.findRequiredViewAsType(source, R.id.noplans_text, "field 'noPlansText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind call throws, since the target was cleared by the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.viewPager = null;
        target.slidingTab = null;
        target.circleListSpinner = null;
        target.operatorSpinner = null;
        target.tabLayout = null;
        target.noPlansText = null;

        // Dropping the reference means this binding no longer holds on to the activity.
        this.target = null;
    }
}
