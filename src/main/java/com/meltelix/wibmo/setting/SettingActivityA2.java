/*
 * Shows a tabbed settings screen whose four pages are password, security question, device list and
 * SIM verification fragments. ButterKnife binds the pager and tab strip after the layout is set,
 * then the adapter is attached and the tab layout takes its titles from it. An optional "msg"
 * extra is shown once as a long toast.
 */
package com.meltelix.wibmo.setting;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.device.ListDeviceFragment;

public class SettingActivityA2 extends WibmoLoggedinTopLevelActivity {
    @BindView(R.id.setting_a2_viewpager)
    ViewPager viewPager;
    @BindView(R.id.tabs)
    TabLayout slidingTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.doOnCreatePreChecks();
        setContentView(R.layout.activity_setting_a2);
        this.doOnCreatePostChecks();
        this.initCustomActionBar(true, false);
        // Must follow setContentView, since binding looks up the pager and tabs in the inflated
        // layout.
        ButterKnife.bind(this);
        String msg = null;
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            msg = extras.getString("msg");
        }
        PageAdapter pageAdapter = new PageAdapter(this.getSupportFragmentManager());
        viewPager.setAdapter(pageAdapter);
        // Tab labels come from getPageTitle, which indexes a string array resource by position, so
        // that array needs at least pageCount entries.
        slidingTab.setupWithViewPager(viewPager);
        if (msg != null) {
            UiUtils.showLongToast(SettingActivityA2.this, msg);
        }
    }

    private final class PageAdapter extends FragmentStatePagerAdapter {
        /**
         * Must match the cases in getItem; any position outside 0 to 3 would get null.
         */
        private int pageCount = 4;

        public PageAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(final int position) {
            // Builds a new fragment on each call; the state pager adapter calls this whenever it
            // needs to create the page at that position.
            Fragment fragmentToShow = null;
            switch (position) {
                case 0:
                    fragmentToShow = new ChangePassswordFragment();
                    break;
                case 1:
                    fragmentToShow = new ChangeSecurityQFragment();
                    break;
                case 2:
                    fragmentToShow = new ListDeviceFragment();
                    break;
                case 3:
                    fragmentToShow = new SimVerificationIndicatorFragment();
                    break;
            }
            return fragmentToShow;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return SettingActivityA2.this.getResources().getStringArray(R.array.array_setting_activity_a2)[position];
        }

        @Override
        public int getCount() {
            return pageCount;
        }

    }
}
