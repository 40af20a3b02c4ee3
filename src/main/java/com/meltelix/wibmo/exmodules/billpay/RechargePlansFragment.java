/*
 * Shows a scrollable list of recharge plans for one title and reports the chosen plan's amount to
 * a listener. On activity creation it reads the operator, circle and title arguments and runs
 * loadPlans with no map, so the adapter falls back to a RechargePlans lookup by title. A
 * pull-to-refresh registers an event-bus receiver and asks ViewPlansHandler to fetch plans. When a
 * PlansResult arrives, the receiver unregisters, picks the inner map for this title and rebuilds
 * the adapter. The refresh path, the receiver and view teardown share the loading state, the
 * subscription set and the receiver's registration flag.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.otto.Subscribe;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.MainThreadBus;
import com.meltelix.wibmo.exmodules.billpay.pojo.PlansResult;
import com.meltelix.wibmo.exmodules.billpay.pojo.RechargePlans;
import com.meltelix.wibmo.hdfc.R;

import java.util.LinkedHashMap;
import java.util.Map;


public class RechargePlansFragment extends Fragment {

    /**
     * Filled by ButterKnife in onCreateView, so it cannot be used before that binding.
     */
    @BindView(R.id.viewPlansList)
    RecyclerView viewPlansList;
    @BindView(R.id.planSwipeRefreshLayout)
    SwipeRefreshLayout swipeRefreshLayout;
    private Context context;
    private String circlePrefix;
    private String operatorId;
    String title;
    PlansAdapter adapter;
    private View rootView = null;
    private LinearLayoutManager layoutManager;
    /**
     * Plans from the last refresh, keyed first by title and then by plan name; LinkedHashMap keeps
     * insertion order at both levels.
     */
    private LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> groupedPlans;
    /**
     * Inner map chosen for title; its values become the plans array.
     */
    private Map<String, RechargePlans>  plansByName;
    /**
     * Last array handed to the adapter. loadPlans emits this field even when given no map, and it
     * starts as null.
     */
    private RechargePlans[] plans;
    /**
     * Receives the amount text of a tapped plan button. It is called without a null check, so it
     * must be set before any tap.
     */
    ResultCallback2 planSelectionListener;
    boolean expanded;
    /**
     * Holds the subscription from loadPlans and is also passed to ViewPlansHandler; a refresh
     * result clears it.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Tracks bus registration so that neither onDestroyView nor the receiver unregisters twice,
     * which the bus rejects.
     */
    private boolean plansReceiverRegistered;
    /**
     * Last amount text sent to planSelectionListener, with the currency symbol removed.
     */
    String selectedAmount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_view_plans, container, false);
        ButterKnife.bind(this, rootView);

        // The list's own size does not change with its contents, so adapter updates need not
        // re-layout the RecyclerView itself.
        viewPlansList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        viewPlansList.setLayoutManager(layoutManager);
        swipeRefreshLayout.setColorSchemeResources(com.telrovan.R.color.logo_color_blue,
                com.telrovan.R.color.logo_color_green, com.telrovan.R.color.logo_color_orange);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Shows the wait state and registers the receiver before starting the request, so
                // the receiver is already listening when a result is posted.
                setLoading(true);
                MainThreadBus.getInstance().register(plansReceiver);
                plansReceiverRegistered = true;
                ViewPlansHandler.loadPlans(getActivity(),subscriptions,
                        RetailOperatorClient.serviceType,operatorId,circlePrefix,
                        RetailOperatorClient.serviceMode);
            }
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters only while a refresh is pending, because the receiver writes to views that
        // no longer exist after this point.
        if (plansReceiverRegistered) {
            MainThreadBus.getInstance().unregister(plansReceiver);
            plansReceiverRegistered = false;
            setLoading(false);
        }
        super.onDestroyView();
    }

    private Object plansReceiver = new Object() {
        @Subscribe
        public final void onViewPlansReceived(PlansResult result) {
            setLoading(false);
            // Cancels the work held in the shared set before loadPlans adds a new subscription to
            // it.
            subscriptions.clear();
            MainThreadBus.getInstance().unregister(plansReceiver);
            plansReceiverRegistered = false;
            swipeRefreshLayout.setRefreshing(false);
            groupedPlans = result.plans;
            // A result without a plans map is treated as a failure, and its error is shown
            // instead.
            if (groupedPlans != null) {
                loadPlans(getActivity(),subscriptions, groupedPlans);
            }else{
                UiUtils.handleError(
                        getActivity(), result.error, true);
            }
        }
    };

    /**
     * An activity that implements WaitView shows its own wait indicator. Any other activity just
     * has its orientation locked while loading and restored afterwards.
     */
    public final void setLoading(boolean enableLoading) {
        final FragmentActivity activity = getActivity();
        WaitView waitView = null;
        if (activity instanceof WaitView) {
            waitView = (WaitView) activity;
        }
        if (enableLoading) {
            if (waitView != null) {
                waitView.startWait();
            } else {
                UiUtils.lockOrientation(activity);
            }
        } else {
            if (waitView != null) {
                waitView.stopWait();
            } else {
                UiUtils.resetOrientation(activity);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Without arguments nothing loads until the user pulls to refresh.
        final Bundle params = getArguments();
        if (params != null) {
            operatorId = params.getString("operatorID");
            circlePrefix = params.getString("circlePrefix");
            title = params.getString("title");
            // With a null map, loadPlans emits the current plans field unchanged, which is null on
            // first creation, so the adapter uses its title-based fallback.
            loadPlans(getActivity(),subscriptions, null);
        }
    }

    private void loadPlans(final Activity activity, final CompositeSubscription subscriptions,
                           final LinkedHashMap<String, LinkedHashMap<String, RechargePlans>> plansMap) {
        // Choosing and copying the plans runs on an io thread, and the result is delivered on the
        // main thread, where the adapter is replaced.
        subscriptions.add(Observable.create(new Observable.OnSubscribe<RechargePlans[]>() {

            @Override
            public void call(Subscriber<? super RechargePlans[]> subscriber) {
                try {
                    if (plansMap != null) {
                        // If title has no entry, plansByName is null, the size call throws, and
                        // the catch passes the error to onError, which shows it through UiUtils.
                        plansByName = plansMap.get(title);
                        plans = new RechargePlans[plansByName.size()];
                        // values() follows the LinkedHashMap order, so rows appear in insertion
                        // order.
                        plans = plansByName.values().toArray(new RechargePlans[0]);
                    }
                    subscriber.onNext(plans);
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    // Completion is signalled after the emission, and onCompleted clears the
                    // loading state.
                    subscriber.onCompleted();
                }

            }
        }).subscribeOn(Schedulers.io()) // this holds the task against a background thread
                .observeOn(AndroidSchedulers.mainThread()) // assigns for the final action to run on the UI thread
                .subscribe(new Observer<RechargePlans[]> () {
                    @Override
                    public void onCompleted() {
                        setLoading(false);
                    }

                    @Override
                    public void onError(Throwable t) {
                        UiUtils.handleError(activity, t, true);
                    }

                    @Override
                    public void onNext(RechargePlans[] plans) {
                        // Every emission sets a new adapter instead of updating the old one.
                        adapter = null;
                        adapter = new PlansAdapter(plans);
                        viewPlansList.setAdapter(adapter);
                    }
                }));
    }

    final class PlansAdapter extends RecyclerView.Adapter {

        private RechargePlans[] plans;

        public PlansAdapter(RechargePlans[] plans) {
            this.plans = plans;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewTypes) {

            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_wallet_recharge_plans_row, parent, false);
            return new PlansListViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder_, int adapterPosition) {
            final PlansListViewHolder holder = (PlansListViewHolder) holder_;
            // With no array, the first bind takes the RechargePlans list for title and caches it
            // in plans; getItemCount uses the same source.
            if(plans == null) {
                if(RechargePlans.getRechargePlans(title).values() != null)
                    plans = RechargePlans.getRechargePlans(title).values().toArray(new RechargePlans[0]);
                else
                    plans = null;
            }

            if(plans != null) {
                // A description equal to "NA" in any case, or empty, is replaced by the short
                // description.
                if (!plans[adapterPosition].getDescription().equalsIgnoreCase("NA")
                        && !plans[adapterPosition].getDescription().equalsIgnoreCase("")) {
                    new StringBuilder("item.getDesc(): ").append(plans[adapterPosition].getDescription());
                    holder.planDesc.setText(plans[adapterPosition].getDescription());
                    // The line count is only known after layout, so the check runs in a posted
                    // runnable.
                    holder.planDesc.post(new Runnable() {
                        @Override
                        public void run() {

                            new StringBuilder("Text Line Count: ").append(holder.planDesc.getLineCount());

                            // long descriptions toggle between collapsed and expanded on tap
                            if (holder.planDesc.getLineCount() >= 2) {
                                holder.planDesc.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Expanded means unlimited lines with no ellipsis, and
                                        // collapsed means two lines ending in an ellipsis. The
                                        // flag lives on the holder, so it carries over when the
                                        // holder is reused.
                                        if (!holder.descExpanded) {
                                            holder.planDesc.setMaxLines(Integer.MAX_VALUE);
                                            holder.planDesc.setEllipsize(null);
                                            holder.descExpanded = true;
                                        } else {
                                            holder.planDesc.setMaxLines(2);
                                            holder.planDesc.setEllipsize(TextUtils.TruncateAt.END);
                                            holder.descExpanded = false;
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    holder.planDesc.setText(plans[adapterPosition].getShortDescription());
                }
                holder.validFor.setText(plans[adapterPosition].getValidity());
                // Both labels are the currency symbol, a space, then the value.
                holder.talktime.setText(getString(R.string.currency_rs_symbol) + " " + plans[adapterPosition].getTalktime());
                holder.planAmt.setText(getString(R.string.currency_rs_symbol) + " " + plans[adapterPosition].getAmount());
                holder.planAmt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // For a label of symbol, space, 199, the result is " 199": the substring
                        // starts at the first space, so the leading space is kept.
                        selectedAmount = holder.planAmt.getText().toString();
                        selectedAmount = selectedAmount.substring(selectedAmount.indexOf(" "));

                        planSelectionListener.onResult(selectedAmount);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Until a bind has cached an array, the count comes from the same title lookup that
            // the bind uses; it is 0 if values() is null.
            if(plans == null)
            return (RechargePlans.getRechargePlans(title).values() != null) ?
                (RechargePlans.getRechargePlans(title).values().toArray(new RechargePlans[0])).length : 0;
            else
                return plans.length;
        }
    }

    class PlansListViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.planDesc)
        TextView planDesc;
        @BindView(R.id.validFor)
        TextView validFor;
        @BindView(R.id.talktime)
        TextView talktime;
        @BindView(R.id.planAmount)
        Button planAmt;
        /**
         * Per-row flag for the description's expanded state; it starts as false, meaning
         * collapsed.
         */
        boolean descExpanded;

        public PlansListViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
