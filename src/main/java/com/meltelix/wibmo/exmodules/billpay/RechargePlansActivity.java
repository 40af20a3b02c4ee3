/*
 * Shows recharge plans as one tab per plan category, with spinners for choosing the circle and the
 * operator. onCreate reads the operator, circle and service type from the intent extras and calls
 * loadPlans, which reads the category names from the static RechargePlans.plansByCategory on an IO
 * thread and then builds the pager, tabs and spinners on the main thread. Picking a different
 * circle or operator asks ViewPlansHandler for new plans, and the result arrives at busSubscriber,
 * which is registered only between onResume and onPause and runs loadPlans again. Choosing a plan
 * on a page returns the amount and the operator spinner position to the caller and closes the
 * screen.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.exmodules.billpay.pojo.CircleList;
import com.meltelix.wibmo.exmodules.billpay.pojo.Operator;
import com.meltelix.wibmo.exmodules.billpay.pojo.PlansResult;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.subscriptions.CompositeSubscription;

public class RechargePlansActivity extends WibmoNonLoggedinActivity {

    @BindView(R.id.setting_a2_viewpager)
    ViewPager viewPager;
    @BindView(R.id.tabs)
    TabLayout slidingTab;
    @BindView(R.id.circleSpinner)
    Spinner circleListSpinner;
    @BindView(R.id.operatorSpinner)
    Spinner operatorSpinner;
    @BindView(R.id.tab_layout)
    LinearLayout tabLayout;

    @BindView(R.id.noplans_text)
    TextView noPlansText;
    /**
     * Tab titles in the order they came from plansByCategory; a pager position is an index into
     * this list, read by getPageTitle.
     */
    private ArrayList<String> categoryNames;
    /**
     * Set by getItem to the plan map of the category of the page it built most recently.
     */
    private LinkedHashMap<String, RechargePlans> currentPlans;
    private RechargePlansActivity.PlansPagerAdapter pagerAdapter;
    /**
     * Plans from the latest bus result; whether it is null decides between the tabs and the
     * empty-state text.
     */
    private LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> plansByCircle;
    private int categoryCount;
    /**
     * Both arrays back the spinners' adapters, so a spinner position is an index into the matching
     * array.
     */
    CircleList circles[];
    Operator operators[];
    /**
     * Replaced in onCreate by the "operatorID" extra whenever extras are present.
     */
    String operatorId = null;
    /**
     * "All" holds only until onCreate copies the "circlePrefix" extra over it.
     */
    String circlePrefix = "All";
    /**
     * Circle prefix of the last spinner pick, compared with circlePrefix to decide whether to
     * reload.
     */
    String selectedCircle;
    private ArrayAdapter<CircleList> circleAdapter = null;
    private ArrayAdapter<Operator> operatorAdapter = null;
    /**
     * A value starting with "data" selects the data operator list in onNext; any other value
     * selects the recharge operator list.
     */
    private String serviceType;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_view_plans);
        doOnCreatePostChecks();

        initCustomActionBar(false, true);
        // Binding must come before loadPlans, because its onNext writes to the bound views.
        ButterKnife.bind(this);

        final Bundle extras = getIntent().getExtras();
        // Without extras there is no operator or circle to show, so the screen closes before
        // anything loads.
        if (extras != null) {
            operatorId = extras.getString("operatorID");
            circlePrefix = extras.getString("circlePrefix");
            serviceType = extras.getString("service_type");
            // The subscription goes into compositeSubscription, the same container that later plan
            // requests use.
            loadPlans(getActivity(), compositeSubscription);
        } else {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Plan results are received only while the screen is resumed; a result posted while paused
        // does not reach this subscriber.
        MainThreadBus.getInstance().register(busSubscriber);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MainThreadBus.getInstance().unregister(busSubscriber);
    }

    private void loadPlans(final Activity context, final CompositeSubscription compositeSubscription) {
        // Filled on the IO thread and read only in onNext on the main thread, after the loop has
        // finished.
        final ArrayList<String> names = new ArrayList<String>();
        compositeSubscription.add(Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                try {
                    // Sized to the category count up front so the list does not grow during the
                    // loop.
                    names.ensureCapacity(RechargePlans.plansByCategory.size());
                    for (final Map.Entry<String, LinkedHashMap<String, RechargePlans>> entry : RechargePlans.plansByCategory.entrySet()) {
                        new StringBuilder("entry.getKey() ").append(entry.getKey());
                        names.add(entry.getKey());
                    }
                    // A single true value is emitted only to trigger onNext; the data travels
                    // through the captured names list.
                    subscriber.onNext(new Boolean(true));
                } catch (final Throwable e) {
                    subscriber.onError(e);
                } finally {
                    // onCompleted runs from the finally block, so the wait indicator is hidden
                    // after the names are delivered.
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {

            @Override
            public void onCompleted() {
                showWait(false);
            }

            @Override
            public void onError(final Throwable e) {
                UiUtils.handleError(context, e, true);
            }

            @Override
            public void onNext(final Boolean aBoolean) {

                // Each call builds a new adapter, so the pager and tabs are rebuilt from scratch
                // every time plans arrive.
                RechargePlansActivity.this.categoryNames = names;
                RechargePlansActivity.this.categoryCount = names.size();
                RechargePlansActivity.this.pagerAdapter = new PlansPagerAdapter(RechargePlansActivity.this.getSupportFragmentManager());
                // The page count is fixed here at the number of categories; getCount returns this
                // value.
                RechargePlansActivity.this.pagerAdapter.count = RechargePlansActivity.this.categoryCount;
                RechargePlansActivity.this.viewPager.setAdapter(RechargePlansActivity.this.pagerAdapter);
                RechargePlansActivity.this.viewPager.setCurrentItem(0);
                RechargePlansActivity.this.slidingTab.setupWithViewPager(RechargePlansActivity.this.viewPager);
                // Swiping the pager moves the tab indicator, and the tab listener below moves the
                // pager when a tab is tapped.
                RechargePlansActivity.this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(RechargePlansActivity.this.slidingTab));
                RechargePlansActivity.this.slidingTab.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

                    @Override
                    public void onTabSelected(final TabLayout.Tab tab) {
                        new StringBuilder("Tab Pos: ").append(tab.getPosition());
                        RechargePlansActivity.this.viewPager.setCurrentItem(tab.getPosition());
                    }
                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                });

                final Map<String, CircleList> circlesMap = RetailOperatorClient.getCircles();
                // Without the circle map the spinners cannot be filled, so the screen closes.
                if (circlesMap == null) {
                    finish();
                    return;
                }
                // The spinner order follows the map's iteration order.
                RechargePlansActivity.this.circles = circlesMap.values().toArray(new CircleList[0]);
                RechargePlansActivity.this.circleAdapter = new ArrayAdapter<CircleList>(RechargePlansActivity.this,
                        R.layout.custom_spinner_item,
                        RechargePlansActivity.this.circles);
                RechargePlansActivity.this.circleAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                RechargePlansActivity.this.circleListSpinner.setAdapter(RechargePlansActivity.this.circleAdapter);
                // Example: serviceType "datacard" starts with "data" and uses getDataPreOperators;
                // "mobile" uses getRcPreOperators.
                final Map<String,Operator> operatorsTemp = (serviceType.startsWith("data") ? RetailOperatorClient.getDataPreOperators() : RetailOperatorClient.getRcPreOperators());
                RechargePlansActivity.this.operators = operatorsTemp.values().toArray(new Operator[0]);

                RechargePlansActivity.this.operatorAdapter = new ArrayAdapter<Operator>(RechargePlansActivity.this,
                        R.layout.custom_spinner_item,
                        RechargePlansActivity.this.operators);
                RechargePlansActivity.this.operatorAdapter
                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                RechargePlansActivity.this.operatorSpinner.setAdapter(RechargePlansActivity.this.operatorAdapter);

                // Request plans again when the operator differs from the last one requested
                if(!ViewPlansHandler.lastOperatorId.equalsIgnoreCase(operatorId)){
                    // lastOperatorId is recorded before the request, so when the result arrives
                    // and runs loadPlans again the operators match and no second request is made.
                    // Example: operatorId "5" and lastOperatorId "3" trigger a fetch; the next
                    // onNext sees "5" against "5" and skips it.
                    showWait(true);
                    ViewPlansHandler.lastOperatorId = operatorId ;
                    // Set before each plan request made on this screen.
                    RetailOperatorClient.useCache = true;
                    ViewPlansHandler.loadPlans(activity, compositeSubscription, RetailOperatorClient.serviceType, operatorId, circlePrefix, RetailOperatorClient.serviceMode);
                }

                // Selects the circle whose prefix matches circlePrefix, ignoring case; with no
                // match the spinner keeps its default first item.
                for (int op = 0; op < RechargePlansActivity.this.circles.length; op++) {
                    if ((RechargePlansActivity.this.circlePrefix.equalsIgnoreCase(RechargePlansActivity.this.circles[op].circlePrefix))) {
                        RechargePlansActivity.this.circleListSpinner.setSelection(op);
                        break;
                    }
                }

                // Selections are made before the listeners below are attached, so the callback the
                // spinner gives for its current item finds the same circle and operator and takes
                // the no-reload branch.
                for (int op = 0; op < RechargePlansActivity.this.operators.length; op++) {
                    // Operator ids are compared as strings, using String.valueOf on each
                    // operator's id.
                    if (operatorId.equalsIgnoreCase(String.valueOf(RechargePlansActivity.this.operators[op].operatorId))) {
                        RechargePlansActivity.this.operatorSpinner.setSelection(op);
                        break;
                    }
                }

                RechargePlansActivity.this.circleListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int position, final long id) {

                        // The position indexes circles, because the adapter was built from that
                        // array.
                        RechargePlansActivity.this.selectedCircle = RechargePlansActivity.this.circles[position].circlePrefix;
                        // Only a different prefix, compared ignoring case, triggers a new request;
                        // picking "all" while circlePrefix is "All" only stores the value.
                        if (!RechargePlansActivity.this.circlePrefix.equalsIgnoreCase(RechargePlansActivity.this.selectedCircle)) {
                            RechargePlansActivity.this.circlePrefix = RechargePlansActivity.this.circles[position].circlePrefix;
                            showWait(true);
                            RetailOperatorClient.useCache = true;
                            // The request uses the circlePrefix just updated and the current
                            // operatorId.
                            ViewPlansHandler.loadPlans(activity, compositeSubscription, RetailOperatorClient.serviceType, operatorId, circlePrefix, RetailOperatorClient.serviceMode);
                        }else{
                            RechargePlansActivity.this.circlePrefix = RechargePlansActivity.this.circles[position].circlePrefix;
                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                    }
                });

                RechargePlansActivity.this.operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> arg0, final View arg1, final int position, final long id) {

                        // lastOperatorId follows the spinner even when the operator is unchanged, so
                        // the check in onNext sees the current operator.
                        ViewPlansHandler.lastOperatorId = String.valueOf(RechargePlansActivity.this.operators[position].operatorId);
                        // A request is made only when the spinner's operator differs from
                        // operatorId; otherwise operatorId is kept in step without a fetch.
                        if (!operatorId.equalsIgnoreCase(ViewPlansHandler.lastOperatorId)) {
                            operatorId = ViewPlansHandler.lastOperatorId;
                            showWait(true);
                            RetailOperatorClient.useCache = true;
                            ViewPlansHandler.loadPlans(activity, compositeSubscription, RetailOperatorClient.serviceType, operatorId, circlePrefix, RetailOperatorClient.serviceMode);
                        }else{
                            operatorId = ViewPlansHandler.lastOperatorId;
                        }
                    }

                    @Override
                    public void onNothingSelected(final AdapterView<?> arg0) {
                    }
                });
            }
        }));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        final int id = item.getItemId();
        // The home button closes the screen without setting a result.
        if (id == android.R.id.home) {
            finish();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds one RechargePlansFragment per category, finding each category's plans by the title at
     * that position.
     */
    private final class PlansPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Set from categoryCount in onNext right after construction, before the adapter is given
         * to the pager.
         */
        int count;

        public PlansPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        /**
         * One listener shared by every page; a chosen amount ends the screen with RESULT_OK.
         */
        final ResultCallback2 planSelectionListener = new ResultCallback2() {
            @Override
            public void onResult(final String amountSelected) {
                new StringBuilder("amountSelected:").append(amountSelected).append("///")
                        .append(operatorSpinner.getSelectedItemPosition());
                final Intent output = new Intent();
                output.putExtra("Amount", amountSelected);
                // The operator is returned as the spinner position, which indexes the operators
                // array, not as the operator id.
                output.putExtra("OperatorSel", operatorSpinner.getSelectedItemPosition());
                setResult(Activity.RESULT_OK, output);
                finish();
            }
        };

        /**
         * Pages restored by the fragment manager skip getItem, so they get the listener here.
         */
        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // The superclass may return a fragment restored by the fragment manager instead of one
            // built by getItem.
            final Object item = super.instantiateItem(container, position);
            if (item instanceof RechargePlansFragment) {
                ((RechargePlansFragment) item).planSelectionListener = planSelectionListener;
            }
            return item;
        }

        @Override
        public Fragment getItem(final int position) {
            RechargePlansFragment detailsFrag = new RechargePlansFragment();
            detailsFrag.planSelectionListener = planSelectionListener;
            // The title is the category name and is used as the key into plansByCategory.
            final String title = (String) RechargePlansActivity.this.pagerAdapter.getPageTitle(position);
            // If plans are missing, an error is shown, the screen closes, and an empty fragment is
            // returned.
            if (RechargePlans.plansByCategory == null) {
                UiUtils.showErrorToast(RechargePlansActivity.this.getActivity(),
                        getString(com.telrovan.R.string.error_generic_try_after_st));
                finish();
                return new Fragment();
            } else {
                currentPlans = RechargePlans.plansByCategory.get(title);
                if (currentPlans == null) {
                    UiUtils.showErrorToast(RechargePlansActivity.this.getActivity(),
                            getString(com.telrovan.R.string.error_generic_try_after_st));
                    finish();
                    return new Fragment();
                } else {
                    // The arguments hold the operator and circle as they are when the page is
                    // built.
                    final Bundle bundle = new Bundle();
                    bundle.putString("operatorID", RechargePlansActivity.this.operatorId);
                    bundle.putString("circlePrefix", RechargePlansActivity.this.circlePrefix);
                    bundle.putString("title", title);
                    detailsFrag.setArguments(bundle);
                }
            }
            return detailsFrag;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // categoryNames is set in onNext before the adapter is attached, so it is filled by
            // the time the pager asks for titles.
            return RechargePlansActivity.this.categoryNames.get(position);

        }

        @Override
        public int getCount() {
            return this.count;
        }
    }

    // Receives the plan results posted on the bus
    private Object busSubscriber = new Object() {
        // Non-null plans show the tabs and reload categories. A null-plans error whose message is
        // "No Plans available" (case-insensitive) shows the empty-state text; other errors go to
        // UiUtils.handleError. Exceptions thrown here are caught and passed to UiUtils.handleError.
        @Subscribe
        public final void onViewPlansReceived(final PlansResult plansResult) {
            try {
                // The wait indicator is hidden first, on both the success path and the error path.
                showWait(false);

                plansByCircle = plansResult.plans;
                if (plansByCircle != null) {
                    noPlansText.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.VISIBLE);
                    // Rebuilds the tabs and spinners; the operator stored in onNext's check now
                    // matches, so this pass makes no new request.
                    loadPlans(getActivity(), compositeSubscription);
                } else {
                    final Throwable error = plansResult.error;
                    if ("No Plans available".equalsIgnoreCase(error.getMessage())) {
                        noPlansText.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.GONE);
                    } else {
                        UiUtils.handleError(getActivity(), error, true);
                    }
                }
            } catch (final Exception e) {
                UiUtils.handleError(getActivity(), e, true);
            }
        }
    };
}
