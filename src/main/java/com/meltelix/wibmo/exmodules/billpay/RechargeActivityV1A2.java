/*
 * Hosts a two-tab pager for a logged-in user: an amount tab (mobile/data-card fragment or DTH
 * fragment, chosen by the "service" extra) and a history tab. onCreate creates the fragments, or
 * on restore takes those the fragment manager already holds, configures them from serviceType, and
 * the adapter returns those same instances so onActivityResult can call them. Contact-pick and
 * request 201 results go to the amount fragment. A payment SDK result becomes a response map that
 * is logged through the fragment for the service and passed to RechargeProcessActivity with
 * request 202, whose result finishes this screen. The current tab survives a restore, and
 * onStart/onStop bracket an app-indexing view action.
 */
package com.meltelix.wibmo.exmodules.billpay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.WibmoSDK;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayResponse;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RechargeActivityV1A2 extends WibmoLoggedinTopLevelActivity {

    private ViewPager viewPager;
    /**
     * Read from the "service" extra; onCreate calls equals on it with no null check, so the
     * launching intent must supply it.
     */
    private String serviceType;
    private RechargeAmountFragment rechargeAmountFragment = null;
    private DthRechargeAmountFragment dthRechargeAmountFragment = null;
    private RechargeHistoryFragment rechargeHistoryFragment = null;
    /**
     * Updated by the page-change listener and saved under "lastTab" so a restore reopens the same
     * tab.
     */
    private int currentTab;
    private GoogleApiClient apiClient;
    private String appIndexTitle;

    /**
     * Filled from the operator selected in the amount fragment after a payment, then sent to
     * RechargeProcessActivity.
     */
    private String operatorId;

    public RechargeActivityV1A2() {
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tabTitle = "";

        Bundle intentExtras = getIntent().getExtras();
        if (null != intentExtras) {
            // May be null when the extra is missing; the title is set later only if it is
            // non-null.
            tabTitle = intentExtras.getString("page_title");
            serviceType = intentExtras.getString("service");
            String message = "Service :" + serviceType;
        }
        // The adapter returns these same instances, so onActivityResult can call them directly.
        // After a restore the pager reuses the fragments already held by the fragment manager,
        // so those are taken instead.
        rechargeAmountFragment = new RechargeAmountFragment();
        dthRechargeAmountFragment = new DthRechargeAmountFragment();
        rechargeHistoryFragment = new RechargeHistoryFragment();
        if (savedInstanceState != null) {
            Fragment amountTab = findPagerFragment(0);
            if (amountTab instanceof DthRechargeAmountFragment) {
                dthRechargeAmountFragment = (DthRechargeAmountFragment) amountTab;
            } else if (amountTab instanceof RechargeAmountFragment) {
                rechargeAmountFragment = (RechargeAmountFragment) amountTab;
            }
            Fragment historyTab = findPagerFragment(1);
            if (historyTab instanceof RechargeHistoryFragment) {
                rechargeHistoryFragment = (RechargeHistoryFragment) historyTab;
            }
        }
        doOnCreatePreChecks();
        setContentView(R.layout.activity_billpay);
        doOnCreatePostChecks();
        initCustomActionBar(true, false);
        String message = "Service Type:" + serviceType;
        // "datacard" gives input mode 2 and history type "data", and "mobile" gives 1 and
        // "mobile". Any other value, including "dth", gives mode 3 and history type "dth"; in that
        // case the pager shows the DTH fragment instead.
        if (serviceType.equals("datacard")) {
            rechargeAmountFragment.setInputMode(2);
            rechargeHistoryFragment.serviceType = "data";
        } else if (serviceType.equals("mobile")) {
            rechargeAmountFragment.setInputMode(1);
            rechargeHistoryFragment.serviceType = "mobile";
        } else {
            rechargeAmountFragment.setInputMode(3);
            rechargeHistoryFragment.serviceType = "dth";
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        // The adapter is created after the fragments are configured, because it hands out those
        // fields as they are now.
        viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        //noinspection ConstantConditions
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });


        doHouseKeeping();

        if (tabTitle != null) {
            setActionBarTitle(tabTitle);
        }

        // "wasSaved" is written only by onSaveInstanceState, so this branch runs only on a real
        // restore. Only a fresh start builds apiClient and appIndexTitle.
        if ((savedInstanceState != null) && savedInstanceState.getBoolean("wasSaved", false)) {
            currentTab = savedInstanceState.getInt("lastTab");
            viewPager.setCurrentItem(currentTab);

        } else {
            //first run

            try {
                apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
            } catch (Throwable t) {
                message = "Error: " + t;
            }

            appIndexTitle = getString(R.string.label_recharge_appindex_title, getString(com.telrovan.R.string.app_name));
        }
    }


    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        // Request 1 (contact pick) and 201 pass their data to the mobile/data-card amount
        // fragment, and only on RESULT_OK.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                rechargeAmountFragment.handleContactResult(data);
            }

        } else if (requestCode == 201) {
            if (resultCode == Activity.RESULT_OK) {
                rechargeAmountFragment.applyIntentExtras(data);
            }
        }

        // On success, all seven keys are filled: merTxnId is stored as
        // "transactionReferenceNumber", and "isAsyncRecharge" is fixed at "1". The resultBuilder
        // text is only assembled and not passed anywhere.
        if (requestCode == WibmoSDK.REQUEST_CODE_IAP_PAY) {

            StringBuilder resultBuilder = new StringBuilder();
            if (resultCode == Activity.RESULT_OK) {
                WPayResponse wpayResponse = WibmoSDK.processInAppResponseWPay(data);
                String wibmoTxnId = wpayResponse.getWibmoTxnId();
                String message = "resCode: " + wpayResponse.getResCode() + "; ResDesc: " + wpayResponse.getResDesc();
                resultBuilder.append("resCode: " + wpayResponse.getResCode()).append("\n");
                resultBuilder.append("resDesc: " + wpayResponse.getResDesc()).append("\n");
                resultBuilder.append("wPayTxnId: " + wibmoTxnId).append("\n");
                resultBuilder.append("merAppData: " + wpayResponse.getMerAppData()).append("\n");
                resultBuilder.append("merTxnId: " + wpayResponse.getMerTxnId()).append("\n");
                resultBuilder.append("msgHash: " + wpayResponse.getMsgHash()).append("\n");
                resultBuilder.append("dataPickUpCode: " + wpayResponse.getDataPickUpCode()).append("\n");
                Map<String, String> response = new HashMap<String, String>(7);
                response.put("resCode", wpayResponse.getResCode());
                response.put("resDesc", wpayResponse.getResDesc());
                response.put("msgHash", wpayResponse.getMsgHash());
                response.put("dataPickUpCode", wpayResponse.getDataPickUpCode());
                response.put("wibmoTxnId", wpayResponse.getWibmoTxnId());
                response.put("transactionReferenceNumber", wpayResponse.getMerTxnId());
                response.put("isAsyncRecharge","1");

                // DTH payments are logged through the DTH fragment and every other service through
                // the recharge fragment, which also supplies the operator id.
                if(serviceType.equals("dth")){
                    dthRechargeAmountFragment.logTransactionEvent(response, true);
                    operatorId=String.valueOf(dthRechargeAmountFragment.selectedOperator.operatorId);
                }else{
                    rechargeAmountFragment.logTransactionEvent(response, true);
                    operatorId=String.valueOf(rechargeAmountFragment.selectedOperator.operatorId);
                }
                Intent history = new Intent(getActivity(),RechargeProcessActivity.class);
                // String.valueOf never returns null, so after the assignment above the check
                // always passes on this path.
                if(operatorId!=null){
                    history.putExtra("operatorId",operatorId);
                }
                // HashMap is Serializable; the cast selects the Serializable overload of putExtra.
                history.putExtra("rechargedata",(Serializable) response);
                startActivityForResult(history, 202);

            } else {
                // When data is null, no map is built, operatorId keeps any earlier value, and
                // RechargeProcessActivity still starts with a null "rechargedata" extra.
                Map<String, String> response = null;
                if (null != data) {
                    String resCode = data.getStringExtra("ResCode");
                    String desc = data.getStringExtra("ResDesc");
                    WPayResponse wpayResponse = WibmoSDK.processInAppResponseWPay(data);
                    String message = "resCode: " + wpayResponse.getResCode() + "; ResDesc: " + wpayResponse.getResDesc();
                    resultBuilder.append("resCode: " + wpayResponse.getResCode()).append("\n");
                    resultBuilder.append("resDesc: " + wpayResponse.getResDesc()).append("\n");
                    String wibmoTxnId = wpayResponse.getWibmoTxnId();
                    response = new HashMap<String, String>(7);
                    response.put("resCode", wpayResponse.getResCode());
                    response.put("resDesc", wpayResponse.getResDesc());
                    // msgHash and dataPickUpCode are added only when present, so a failed
                    // payment's map can hold fewer than seven entries.
                    if(wpayResponse.getMsgHash()!=null){
                        response.put("msgHash", wpayResponse.getMsgHash());
                    }
                    if(wpayResponse.getDataPickUpCode()!=null){
                        response.put("dataPickUpCode", wpayResponse.getDataPickUpCode());
                    }
                    response.put("wibmoTxnId", wpayResponse.getWibmoTxnId());
                    response.put("transactionReferenceNumber", wpayResponse.getMerTxnId());
                    response.put("isAsyncRecharge","1");

                    resultBuilder.append("wPayTxnId: " + wibmoTxnId).append("\n");
                    resultBuilder.append("merAppData: " + wpayResponse.getMerAppData()).append("\n");
                    resultBuilder.append("merTxnId: " + wpayResponse.getMerTxnId()).append("\n");
                    resultBuilder.append("msgHash: " + wpayResponse.getMsgHash()).append("\n");
                    resultBuilder.append("dataPickUpCode: " + wpayResponse.getDataPickUpCode()).append("\n");

                    message = "Result :" + resultBuilder.toString();
                    if(serviceType.equals("dth")){
                        dthRechargeAmountFragment.logTransactionEvent(response, false);
                        operatorId=String.valueOf(dthRechargeAmountFragment.selectedOperator.operatorId);
                    }else{
                        rechargeAmountFragment.logTransactionEvent(response, false);
                        operatorId=String.valueOf(rechargeAmountFragment.selectedOperator.operatorId);
                    }
                }
                Intent history = new Intent(activity, RechargeProcessActivity.class);
                if(operatorId!=null){
                    history.putExtra("operatorId",operatorId);
                }
                history.putExtra("rechargedata", (Serializable) response);
                startActivityForResult(history, 202);
            }

        }

        // RechargeProcessActivity's result, whatever its code, is passed on to this screen's
        // caller before this screen closes.
        if (requestCode == 202) {
            setResult(resultCode);
            finish();
        }


    }


    private Fragment findPagerFragment(int position) {
        // FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<item id>", and
        // the item id defaults to the position. This lets onCreate find restored fragments before
        // any adapter exists.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag lets onCreate tell a true restore apart from a bundle without these keys.
        outState.putBoolean("wasSaved", true);
        outState.putInt("lastTab", currentTab);
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Throws when apiClient or appIndexTitle was never set, and the catch then skips
            // indexing for this start.
            apiClient.connect();
            Action viewAction = Action.newAction(Action.TYPE_VIEW,
                    appIndexTitle,
                    null,
                    Uri.parse("android-app://" + getString(R.string.app_package_name) + "/wibmo/recharge"));
            AppIndex.AppIndexApi.start(apiClient, viewAction);
        } catch (Throwable t) {
            String message = "Error: " + t;
        }
    }

    @Override
    public void onStop() {
        try {
            Action viewAction = Action.newAction(Action.TYPE_VIEW,
                    appIndexTitle,
                    null,
                    Uri.parse("android-app://" + getString(R.string.app_package_name) + "/wibmo/recharge"));
            // Ends the same action that onStart began before disconnecting the client.
            AppIndex.AppIndexApi.end(apiClient, viewAction);
            apiClient.disconnect();
        } catch (Throwable t) {
            String message = "Error: " + t;
        }

        super.onStop();
    }


    /**
     * Fixed two pages. getCount returns the page count, getItem returns the fragment for a position
     * and getPageTitle returns its title from the string array.
     */
    final class TabsPagerAdapter extends FragmentPagerAdapter {
        /**
         * getPageTitle indexes this array by position, so the resource must hold at least
         * pageCount entries.
         */
        private String tabTitles[];
        private final int pageCount = 2;

        public TabsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            tabTitles = getResources().getStringArray(R.array.array_bill_pay_activity);

        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with the position's tag exists
            // yet, so after a restore the instances found in onCreate are used instead.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    // Uses the same "dth" test as onActivityResult, so the fragment shown is the
                    // one that later receives the payment log.
                    fragment = serviceType.equals("dth") ? dthRechargeAmountFragment : rechargeAmountFragment;
                    break;
                case 1:
                    fragment = rechargeHistoryFragment;
                    break;
                default:
                    // Only positions 0 and 1 exist, because getCount returns 2.
                    throw new IllegalArgumentException("Fragment Argument Wrong2");
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }
    }




}
