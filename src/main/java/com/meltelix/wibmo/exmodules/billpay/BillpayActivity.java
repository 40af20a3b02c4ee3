/*
 * Two-tab bill-pay screen. Tab 0 is a main fragment picked by the ui_var_billpay_sub integer
 * resource. Tab 1 is either a native recharge history fragment or a generic in-app-pay web shell
 * fragment, chosen by the enable_native_recharge boolean. onCreate builds only one of those two,
 * and the adapter returns that same instance for position 1. The selected tab is tracked by a page
 * listener, saved and restored. Results for the in-app-pay request code go to the main-thread bus
 * as ActivityResult events.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.util.ActivityResult;
import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellFragment;

import java.net.URLEncoder;

public class BillpayActivity extends WibmoLoggedinTopLevelActivity {

    private ViewPager pager;
    private RechargeHistoryFragment rechargeHistoryFragment;
    /**
     * Decides which of rechargeHistoryFragment and iapFragment onCreate builds; the other stays
     * null.
     */
    private boolean useNativeRecharge;
    private GenericIAPShellFragment iapFragment = null;
    /**
     * Updated by onPageSelected and written to the saved state, so a recreated screen reopens on
     * the same tab.
     */
    private int currentTab;

    /**
     * onActivityResult forwards only results carrying this code.
     */
    static final int k_activity_request_code = WibmoSDK.REQUEST_CODE_IAP_PAY;
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        doOnCreatePreChecks();
        setContentView(R.layout.activity_billpay);
        doOnCreatePostChecks();

        initCustomActionBar(true, false);

        // Must be read before the adapter is set, since getItem(1) uses it to return the fragment
        // built just below.
        useNativeRecharge = getResources().getBoolean(R.bool.enable_native_recharge);

        if (useNativeRecharge) {
            rechargeHistoryFragment = new RechargeHistoryFragment();
        } else {
            iapFragment = new GenericIAPShellFragment();
        }
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new BillpayPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Called after setAdapter so the tabs take their labels from the adapter's page titles.
        tabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public final void onPageSelected(int position) {

                currentTab = position;
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }
        });

        doHouseKeeping();

        // The "wasSaved" flag is written only by onSaveInstanceState, so only a real restore takes
        // this path. On restore, FragmentPagerAdapter reattaches fragments already held by the
        // fragment manager instead of calling getItem. The URL and post data below are therefore
        // set only on first creation.
        if ((savedInstanceState != null) && savedInstanceState.getBoolean("wasSaved", false)) {

            currentTab = savedInstanceState.getInt("lastTab");
            pager.setCurrentItem(currentTab);
        } else {

            if (iapFragment != null) {
                StringBuilder postDataBuilder = new StringBuilder();
                try {
                    if (wibmoProgram != null) {
                        // program_id is added only when wibmoProgram exists. Example: programId
                        // "123" gives "program_id=123&service=fav&", with a trailing '&'. A null
                        // programId makes URLEncoder.encode throw, which the catch below handles.
                        postDataBuilder.append("program_id=").append(URLEncoder.encode(wibmoProgram.getProgramId(), "utf-8")).append('&');
                    }

                    String loadingAction = "fav";

                    postDataBuilder.append("service=").append(URLEncoder.encode(loadingAction, "utf-8")).append('&');
                } catch (Exception e) {
                    // Any failure is reported and the builder keeps what it had so far, so the
                    // fragment may receive partial post data.
                    Bugsnag.notify(e);
                }

                String postUrl = getString(R.string.ex_module_recharge);

                // The action is fixed at "fav", so the chain appends favWithPlans.jsp. The rc-,
                // data- and dth prefixes would map to the other pages, and any other value to
                // recharge.jsp. The file name is joined to the resource string with no separator.
                final String action = "fav";
                if (action.startsWith("rc-")) {
                    postUrl += "recharge.jsp";
                } else if (action.startsWith("data-")) {
                    postUrl += "dataRecharge.jsp";
                } else if (action.startsWith("dth")) {
                    postUrl += "dthRecharge.jsp";
                } else if (action.startsWith("fav")) {
                    postUrl += "favWithPlans.jsp";
                } else {
                    postUrl += "recharge.jsp";
                }

                // URL and post data are set before the pager attaches the fragment.
                iapFragment.setUrl(postUrl);
                iapFragment.addDataToPostData(postDataBuilder.toString());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code get no handling here.
        if (requestCode == k_activity_request_code) {
            MainThreadBus.getInstance().postToMain(new ActivityResult(requestCode, resultCode, data));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("wasSaved", true);
        outState.putInt("lastTab", currentTab);
    }

    final class BillpayPagerAdapter extends FragmentPagerAdapter {

        /**
         * Matches the two cases in getItem; any other position throws.
         */
        private final int pageCount = 2;

        private String[] tabTitles;

        public BillpayPagerAdapter(FragmentManager fm) {
            super(fm);

            // Titles are read once here; the array needs at least two entries.
            tabTitles = getResources().getStringArray(R.array.array_bill_pay_activity);
        }

        @Override
        public final Fragment getItem(int position) {

            Fragment toReturn = null;

            switch (position) {
                case 0:
                    // Values 2, 3 and 4 select the V1A2, V1A3 and V1A4 main fragments; any other
                    // value gives BillpayMainFragment.
                    int uisub = getResources().getInteger(R.integer.ui_var_billpay_sub);
                    if (uisub == 2) {
                        toReturn = new BillpayMainFragmentV1A2();
                    } else if (uisub == 3) {
                        toReturn = new BillpayMainFragmentV1A3();
                    } else if (uisub == 4) {
                        toReturn = new BillpayMainFragmentV1A4();
                    } else {
                        toReturn = new BillpayMainFragment();

                    }
                    break;

                case 1:
                    if (useNativeRecharge) {
                        toReturn = rechargeHistoryFragment;
                    } else {
                        toReturn = iapFragment;
                    }
                    break;

                default:
                    throw new IllegalArgumentException("Fragment Argument Wrong2");
            }
            return toReturn;
        }

        @Override
        public final int getCount() {
            return pageCount;
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }
}
