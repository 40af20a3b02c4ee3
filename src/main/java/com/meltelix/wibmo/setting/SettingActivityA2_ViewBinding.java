/*
 * Fills SettingActivityA2's pager and tab fields from a view hierarchy and clears them on unbind.
 * findRequiredViewAsType fails if either id is missing or its view has a different type. A second
 * unbind throws, because target is nulled after the first.
 */
package com.meltelix.wibmo.setting;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.meltelix.wibmo.hdfc.R;

public class SettingActivityA2_ViewBinding<T extends SettingActivityA2> implements Unbinder {
    protected T target;

    public SettingActivityA2_ViewBinding(T target, View source) {
        this.target = target;

        target.viewPager = Utils.findRequiredViewAsType(source, R.id.setting_a2_viewpager, "field 'viewPager'", ViewPager.class);
        target.slidingTab = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'slidingTab'", TabLayout.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.viewPager = null;
        target.slidingTab = null;

        this.target = null;
    }
}
