package com.meltelix.wibmo.wallet.account;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.ui.DividerItemDecoration;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListDestFragment;

import java.util.ArrayList;
import java.util.List;


/**
 * Account History Fragment in the wallet app.
 *
 */
public class HistoryFragmentV2 extends Fragment
{

    /**
     * Activity context.
     */
    private Context context = null;

    /**
     * Layout manager for the Card View.
     * RecyclerView.LayoutManager
     */
    private LinearLayoutManager layoutManager;

    /**
     * Swipe layout for the list view.
     *
     * {@link android.support.v4.widget.SwipeRefreshLayout}
     */
    SwipeRefreshLayout swipeRefreshLayout = null;

    /**
     * Recycler layout view for the transaction list.
     */
    RecyclerView txnListView = null;

    /**
     * Adapter for the transaction list.
     */
    TxnAdapter txnAdapter = null;

    /**
     * Txn history list.
     */
    WibmoTxn[] txns = null;

    /**
     * Whether a load of the history is in progress.
     */
    volatile boolean loadingInProgress = false;

    /**
     * Subscriptions to use for this component. Subscriptions are unsubscribed
     * in onDestroy().
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    /**
     * Kept so that onActivityCreated() can set the border background after the view exists.
     */
    private View rootView = null;

    // Whether to draw a border around the root view
    boolean showBorder=true;

    /**
     * Filled by HistoryFragmentV2_ViewBinding during ButterKnife.bind() in onCreateView(). These
     * fields are null before that and after unbind.
     */
    @BindView(R.id.filterDataLayout)
    LinearLayout txnFilterLayout;

    @BindView(R.id.txnTypeDataLayout)
    LinearLayout txnTypeLayout;

    @BindView(R.id.fFlow)
    TextView fundFlowText;

    @BindView(R.id.fundFlowLayout)
    LinearLayout fundFlowLayout;

    /**
     * Found with findViewById in onCreateView(), not bound by ButterKnife.
     */
    TextView noTxnText;

    LinearLayout historyTitleLayout;

    /**
     * The refresh handlers call into this only when it is non-null, and skip it otherwise.
     */
    BalanceFragmentV2 balanceFragment;

    BalanceOnlyFragment balanceOnlyFragment;

    /**
     * When non-null, its destinations reload on every manual refresh.
     */
    SendMoneyListDestFragment sendMoneyListFragment;

    SendOrLoadMoneyDestFragment sendOrLoadMoneyFragment;

    private ImageView historyIcon;
    /**
     * When set, the history cache is checked for staleness after the
     * transactions are loaded, and refreshed over the network if stale.
     */
    boolean reloadOnSuccess = false;

    /**
     * Read from ui_var_transaction_history. A value of 2 selects the a2 row layout and the split
     * date display; 1 and 3 open details with a shared-element transition.
     */
    private int historyType;

    /**
     * Read from ui_var_wallet. A value of 2 hides the history icon and 4 hides the history title.
     */
    private int walletType;


    /**
     * Inflates the history view and sets up the transaction list.
     *
     * @param inflater The layout inflater.
     * @param container ViewGroup container.
     * @param savedInstanceState Saved instance state.

     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        context = getActivity();

        rootView = inflater.inflate(R.layout.fragment_wallet_account_history_v2, container, false);

        // Binding must happen before the refresh handlers below can run, since they hide
        // txnFilterLayout.
        ButterKnife.bind(this, rootView);

        // Initialize all the widgets on the fragment view.
        txnListView = (RecyclerView) rootView.findViewById(R.id.txnListView);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.txnSwipeRefreshLayout);

        noTxnText = (TextView) rootView.findViewById(R.id.history_notxn_text);

        historyTitleLayout = (LinearLayout) rootView.findViewById(R.id.history_title);

        historyIcon = (ImageView)rootView.findViewById(R.id.ac_history_icon);

        ImageView refreshIcon = (ImageView)rootView.findViewById(R.id.ac_history_refresh);

        refreshIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txnFilterLayout.setVisibility(View.GONE);
                // The flag must be set before refreshOverNetwork() below, which returns without
                // loading while it is false.
                UserSession.setRefreshHistory(true);
                UserSession.setReminderPending(true);
                if (sendMoneyListFragment != null) {
                    sendMoneyListFragment.loadDestinations();
                }
                refreshOverNetwork();
                // A ui_var_wallet of 3 refreshes through balanceOnlyFragment, and any other value
                // through balanceFragment. The history cache is marked fresh only when the
                // matching fragment is present.
                int wallet = getActivity().getResources().getInteger(R.integer.ui_var_wallet);
                if (wallet == 3) {
                    if (balanceOnlyFragment != null) {
                        UserSession.setHistoryCacheFresh(true);
                        balanceOnlyFragment.fetchBalance(null);
                    }
                }
                else {
                    if (balanceFragment != null) {
                        UserSession.setHistoryCacheFresh(true);
                        balanceFragment.refreshData();
                    }
                }
            }
        });

        historyType = getActivity().getResources().getInteger(R.integer.ui_var_transaction_history);

        walletType = getActivity().getResources().getInteger(R.integer.ui_var_wallet);

        if (walletType == 2){

            historyIcon.setVisibility(View.GONE);
        }else if (walletType == 4)
        {
            historyTitleLayout.setVisibility(View.GONE);
        }

        // The refresh spinner cycles through these three colours.
        swipeRefreshLayout.setColorSchemeResources(com.telrovan.R.color.logo_color_blue, com.telrovan.R.color.logo_color_green, com.telrovan.R.color.logo_color_orange);

        // Mirrors the refresh icon handler step for step; a change to one belongs in the other.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                txnFilterLayout.setVisibility(View.GONE);
                // Same ordering rule as the refresh icon handler: the flag has to be set before
                // refreshOverNetwork(), or no load starts.
                UserSession.setRefreshHistory(true);
                UserSession.setReminderPending(true);
                if (sendMoneyListFragment != null) {
                    sendMoneyListFragment.loadDestinations();
                }
                refreshOverNetwork();
                int wallet = getActivity().getResources().getInteger(R.integer.ui_var_wallet);
                if (wallet == 3) {
                    if (balanceOnlyFragment != null) {
                        UserSession.setHistoryCacheFresh(true);
                        balanceOnlyFragment.fetchBalance(null);
                    }
                }
                else {
                    if (balanceFragment != null) {
                        UserSession.setHistoryCacheFresh(true);
                        balanceFragment.refreshData();
                    }
                }
            }
        });

        // Set up the recyclerview
        loadingInProgress = false;

        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        txnListView.setHasFixedSize(true);

        // Use a linear layout manager for the list view.
        layoutManager = new LinearLayoutManager(context);

        // Set the layout as vertical for wallet.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        txnListView.setLayoutManager(layoutManager);

        txnListView.addItemDecoration(new DividerItemDecoration(getContext()));

        // The label lookups in applyFilters() go through getTxnLabel(), which reads the labels set
        // up here.
        UserSession.initTxnLabels(getActivity());

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // showBorder has to be set before this callback runs to have any effect.
        if (showBorder) {
            rootView.setBackgroundResource(R.drawable.customborder);
        } else {
            rootView.setBackgroundDrawable(null);
        }
    }

    /**
     * Logged-out users are sent to login. Otherwise the whole history is loaded fresh, with no
     * filters.
     */
    public void refreshTransactions() {
        if (!UserSession.isLoggedIn())
            UiUtils.goToLogin(getActivity());
        else
            loadTransactions(null, null);
    }

    /**
     * Hides the filter bar and reloads with "A" as the fund flow and as the only type. These are
     * the same values the added close button passes.
     */
    @OnClick(R.id.closeFFlowFilters)
    void resetTxnFilters() {
        ArrayList txnList = new ArrayList();
        txnList.add("A");
        applyFilters("A", txnList, false);
    }

    /**
     * Shows the chosen filters as a bar above the list and reloads the list with them. With
     * filtersPresent false the bar is hidden and the list still reloads. Only the first type label
     * is compared with label_all, ignoring case.
     */
    public void applyFilters(String fundFlow, ArrayList txnList, boolean filtersPresent) {
        if (filtersPresent) {
            // We'll show a text view with the filtered stuff
            String fundFlowLabel = UserSession.getTxnLabel(fundFlow, true);
            ArrayList txnLabels = new ArrayList(txnList.size());
            for (int i = 0; i < txnList.size(); i++)
                txnLabels.add(UserSession.getTxnLabel(txnList.get(i).toString(), false));
            // It could happen that both all fund flow and transaction type are set so we wont show the
            // text view
            if (fundFlowLabel.equalsIgnoreCase(getString(R.string.label_all)) && (txnLabels.isEmpty() || txnLabels.get(0).toString().equalsIgnoreCase(getString(R.string.label_all)))) {
                // The bar is hidden when the fund flow label is label_all and the type list is
                // empty or starts with label_all.
                txnFilterLayout.setVisibility(View.GONE);
            } else {
                if (fundFlowLabel.equalsIgnoreCase(getString(R.string.label_all)))
                    fundFlowLayout.setVisibility(View.GONE);
                else {
                    fundFlowText.setText(fundFlowLabel);
                    fundFlowLayout.setVisibility(View.VISIBLE);
                }
                TextView txnTypeText = null;
                if (!txnLabels.isEmpty() && !txnLabels.get(0).toString().equalsIgnoreCase(getString(R.string.label_all))) {
                    // Cleared first so that repeated calls do not pile up labels.
                    txnTypeLayout.removeAllViews();
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Margins and padding here are in pixels, not dp.
                    params.setMargins(15, 5, 0, 0);
                    for (int i = 0; i < txnLabels.size(); i++) {
                        txnTypeText = new TextView(getActivity());
                        txnTypeText.setText(txnLabels.get(i).toString());
                        txnTypeText.setBackgroundResource(R.drawable.button_border);
                        txnTypeText.setLayoutParams(params);
                        txnTypeText.setPadding(5, 5, 5, 5);
                        txnTypeLayout.addView(txnTypeText);
                    }
                    // An extra close button is appended only when the fund flow part is hidden.
                    if (fundFlowLayout.getVisibility() == View.GONE) {
                        params = new LinearLayout.LayoutParams(
                                40, 40);
                        params.setMargins(15, 5, 0, 0);
                        ImageView closeButton = new ImageView(getActivity());
                        closeButton.setBackgroundResource(R.drawable.appx_overlay_closebutton);
                        closeButton.setLayoutParams(params);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ArrayList txnList = new ArrayList();
                                txnList.add("A");
                                applyFilters("A", txnList, false);
                            }
                        });
                        txnTypeLayout.addView(closeButton);
                    }
                    txnTypeLayout.setVisibility(View.VISIBLE);
                }
                else
                    txnTypeLayout.setVisibility(View.GONE);
                txnFilterLayout.setVisibility(View.VISIBLE);
            }
        } else
            txnFilterLayout.setVisibility(View.GONE);
        // The reload runs whether or not the bar is shown. Non-null arguments always take the
        // cache-filter path in loadTransactions().
        if (!UserSession.isLoggedIn())
            UiUtils.goToLogin(getActivity());
        else
            loadTransactions(fundFlow, txnList);
    }

    /**
     * Loads only when UserSession's refresh-history flag is set, and clears that flag before
     * starting. A second call made while this load runs therefore does nothing until someone sets
     * the flag again. Both refresh handlers and the stale-cache check rely on this gate.
     */
    public void refreshOverNetwork()
    {
        // Remember the activity object. Note that getActivity() will
        // return a null if the fragment is no longer attached to an
        // activity.

        if(UserSession.isRefreshHistory()) {
            UserSession.setRefreshHistory(false);

            // Captured when the load starts so the error callback can report to this activity. The
            // loader itself reads getActivity() again when it runs.
            final FragmentActivity activity = getActivity();
            /**
             * Create an observable to load the transaction history and
             * invoke the subscriber when the rx is complete.
             */
            Observable displayObservable =
                    Observable.create(new Observable.OnSubscribe() {
                        @Override
                        public void call(Object o) {
                            Subscriber subscriber = (Subscriber) o;
                            try {
                                FragmentActivity activity = getActivity();

                                if (activity == null){
                                    Exception ex = new Exception("i am here");
                                }
                                List<WibmoTxn> txnlist = null;
                                // Fetch the history and read the latest from the DB.
                                try {
                                    // The list shown is re-read from the history cache after the
                                    // network call, not taken from that call's result. The finally
                                    // block runs even when either call throws, so txns is never
                                    // left null. A failed read gives an empty array, and the list
                                    // then shows the no-transactions text.
                                    WibmoApi.loadTransactionHistory(activity);
                                    txnlist = UserSession.loadHistoryCache(activity);
                                } finally {
                                    // Convert the array list to array
                                    if (txnlist != null) {
                                        txns = txnlist.toArray(new WibmoTxn[0]);
                                    }else{
                                        txns = new WibmoTxn[0];
                                    }
                                    if (txns != null)
                                        new StringBuilder("txn: ").append(txns.length);
                                }

                                subscriber.onNext(new Boolean(true));
                            } catch (Throwable error) {
                                subscriber.onError(error);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    });

            // Show a progressbar
            showProgress(true);
            // Cleared again only in onNext or onError; onCompleted leaves it alone.
            loadingInProgress = true;
            swipeRefreshLayout.setRefreshing(true);
            Subscription subscription = displayObservable
                    .onBackpressureBuffer()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Hide the progress bar
                            showProgress(false);
                            swipeRefreshLayout.setRefreshing(false);
                            loadingInProgress = false;
                            // The error path still rebuilds the list from txns, which the loader's
                            // finally block has already set. The user sees the empty or cached
                            // list before the error is reported.
                            txnAdapter = null;

                            if (txns != null) {
                                txnAdapter = new TxnAdapter(txns);
                                new StringBuilder("getAdapter: ").append(txnListView.getAdapter());
                            }
                            // Set the adapter to the list view
                            //noinspection unchecked
                            txnListView.setAdapter(txnAdapter);

                            // INVISIBLE rather than GONE keeps the text's space in the layout
                            // while rows are shown.
                            if (txns == null || txns.length == 0) {
                                noTxnText.setVisibility(View.VISIBLE);
                            }else {
                                noTxnText.setVisibility(View.INVISIBLE);
                            }

                            // Show the error message sent by the network command
                            UiUtils.handleError(activity, throwable, true);
                        }

                        @Override
                        public void onNext(Object txnInfo) {
                            // Hide the progress bar
                            showProgress(false);
                            swipeRefreshLayout.setRefreshing(false);
                            loadingInProgress = false;
                            txnAdapter = null;

                            if (txns != null) {
                                txnAdapter = new TxnAdapter(txns);
                                new StringBuilder("getAdapter: ").append(txnListView.getAdapter());
                            }
                            // Set the adapter to the list view
                            //noinspection unchecked
                            txnListView.setAdapter(txnAdapter);

                            if (txns == null || txns.length == 0) {
                                noTxnText.setVisibility(View.VISIBLE);
                            }else {
                                noTxnText.setVisibility(View.INVISIBLE);
                            }

                        }
                    });

            // Remember the subscription in our pool of subscriptions for later cleanup.
            subscriptions.add(subscription);
        }
    }

    /**
     * Calls must pair: each showProgress(true) needs a later showProgress(false). When the host
     * activity implements WaitView, it is told to start and stop waiting. Otherwise the screen
     * orientation is locked for the load and reset afterwards.
     */
    public void showProgress(boolean showProgress) {
        FragmentActivity activity = getActivity();
        WaitView waitView = null;

        // If the activity parent implements the WaitView
        // interface, talk to that.
        if (activity instanceof WaitView)
            waitView = (WaitView) activity;

        if (showProgress) {
            // We are starting the request.
            if (waitView != null) {
                // Notify the activity
                waitView.startWait();
            } else {
                // Lock the orientation to this UI.
                UiUtils.lockOrientation(activity);
            }
        } else {
            // We are replying to the request, and ending the wait
            if (waitView == null) {
                UiUtils.resetOrientation(activity);
            } else {
                waitView.stopWait();
            }
        }
    }

    /**
     * Loads the transaction history, optionally filtered, and updates
     * the UI.
     */
    private void loadTransactions(final String fundFlow, final ArrayList txnList) {
        // Used by the error handler below. The loader and the staleness check read getActivity()
        // again at the time they run.
        final Activity activity = getActivity();

        // Create an observable to load the history and
        // invoke the subscriber when the rx is complete.
        Observable displayObservable =
                Observable.create(new Observable.OnSubscribe() {
                    @Override
                    public void call(Object o) {
                        Subscriber subscriber = (Subscriber) o;
                        try {
                            FragmentActivity activity = getActivity();
                            // When the fragment is detached, txns is left as it was and onNext
                            // still fires, so the previous list is shown again.
                            if (activity != null) {
                                List txnlist = null;
                                try {
                                    // With no filters at all the history is loaded fresh. Any
                                    // filter, including the values resetTxnFilters() passes, reads
                                    // the cache with that filter.
                                    if (fundFlow == null && txnList == null) {
                                        txnlist = UserSession.loadHistoryFresh(activity);
                                    }else {
                                        txnlist = UserSession.readHistoryCache(activity, true, fundFlow, txnList);
                                    }
                                } finally {
                                    // Convert the array list to array
                                    if (txnlist != null) {
                                        txns = (WibmoTxn[]) txnlist.toArray(new WibmoTxn[0]);
                                    }else {
                                        txns = new WibmoTxn[0];
                                        // A null list also sets the refresh flag, so the next
                                        // refreshOverNetwork() call goes to the network instead of
                                        // returning at once.
                                        UserSession.setRefreshHistory(true);
                                    }
                                    if (txns != null)
                                        new StringBuilder("cache txn: ").append(txns.length);
                                }
                            }
                            subscriber.onNext(new Boolean(true));
                        } catch (Throwable error) {
                            subscriber.onError(error);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                });

        // Show a progressbar
        showProgress(true);
        loadingInProgress = true;
        swipeRefreshLayout.setRefreshing(true);
        Subscription subscription = displayObservable
                .onBackpressureBuffer()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // Hide the progress bar
                        showProgress(false);
                        swipeRefreshLayout.setRefreshing(false);
                        loadingInProgress = false;
                        txnAdapter = null;

                        if(txns != null) {
                            txnAdapter = new TxnAdapter(txns);
                            new StringBuilder("getAdapter: ").append(txnListView.getAdapter());
                        }
                        // Set the adapter to the list view
                        //noinspection unchecked
                        txnListView.setAdapter(txnAdapter);

                        if (txns == null || txns.length == 0) {
                            noTxnText.setVisibility(View.VISIBLE);
                        } else {
                            noTxnText.setVisibility(View.INVISIBLE);
                        }

                        // Show the error message sent by the network command
                        UiUtils.handleError(activity, throwable, true);
                        // The staleness check runs after a failed load as well as after a
                        // successful one. When the cache is stale, refreshOverNetwork() is called,
                        // and it loads only if the refresh flag is set.
                        if (reloadOnSuccess) {
                            final FragmentActivity activity = getActivity();
                            Observable observable =
                                    Observable.create(new Observable.OnSubscribe() {
                                        @Override
                                        public void call(Object o) {
                                            Subscriber subscriber = (Subscriber) o;
                                            try {
                                                // Check whether the history cache is stale.
                                                boolean cacheStale = UserSession.isHistoryCacheStale(activity);
                                                // Pass the object to the subscriber, and then we are done.
                                                subscriber.onNext(new Boolean(cacheStale));
                                            } catch (Throwable error) {
                                                subscriber.onError(error);
                                            } finally {
                                                subscriber.onCompleted();
                                            }
                                        }
                                    });

                            // Show the progress bar
                            showProgress(true);
                            // Paired with the showProgress(false) in both callbacks below. The
                            // nested subscription joins the same pool, so onDestroy() cancels it
                            // too.
                            Subscription subscription = observable
                                    .onBackpressureBuffer()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            // Hide the progress bar
                                            showProgress(false);

                                            // Show the error message sent by the network command
                                            UiUtils.handleError(activity, throwable, true);
                                        }

                                        @Override
                                        public void onNext(Object value) {
                                            // Hide the progress bar
                                            showProgress(false);
                                            // The emitted value is the result of
                                            // isHistoryCacheStale(); true triggers a network
                                            // refresh.
                                            Boolean cacheStale = (Boolean) value;

                                            if (cacheStale) {
                                                refreshOverNetwork();
                                            }
                                        }
                                    });

                            subscriptions.add(subscription);
                        }
                    }

                    @Override
                    public void onNext(Object nullObject) {

                        // Hide the progress bar
                        showProgress(false);
                        swipeRefreshLayout.setRefreshing(false);
                        loadingInProgress = false;
                        txnAdapter = null;

                        if (txns != null) {
                            txnAdapter = new TxnAdapter(txns);
                            new StringBuilder("getAdapter: ").append(txnListView.getAdapter());
                        }
                        // Set the adapter to the list view
                        //noinspection unchecked
                        txnListView.setAdapter(txnAdapter);

                        if (txns == null || txns.length == 0) {
                            noTxnText.setVisibility(View.VISIBLE);
                        } else {
                            noTxnText.setVisibility(View.INVISIBLE);
                        }

                        // The same staleness check as in the error path; keep the two blocks in
                        // step.
                        if (reloadOnSuccess) {
                            final FragmentActivity activity = getActivity();
                            Observable observable =
                                    Observable.create(new Observable.OnSubscribe() {
                                        @Override
                                        public void call(Object o) {
                                            Subscriber subscriber = (Subscriber) o;
                                            try {
                                                // Check whether the history cache is stale.
                                                boolean cacheStale = UserSession.isHistoryCacheStale(activity);
                                                // Pass the object to the subscriber, and then we are done.
                                                subscriber.onNext(new Boolean(cacheStale));
                                            } catch (Throwable error) {
                                                subscriber.onError(error);
                                            } finally {
                                                subscriber.onCompleted();
                                            }
                                        }
                                    });

                            // Show the progress bar
                            showProgress(true);
                            // Same pairing and cleanup as in the error path above.
                            Subscription subscription = observable
                                    .onBackpressureBuffer()
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Observer() {
                                        @Override
                                        public void onCompleted() {
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            // Hide the progress bar
                                            showProgress(false);

                                            // Show the error message sent by the network command
                                            UiUtils.handleError(activity, throwable, true);
                                        }

                                        @Override
                                        public void onNext(Object value) {
                                            // Hide the progress bar
                                            showProgress(false);
                                            Boolean cacheStale = (Boolean) value;

                                            if (cacheStale) {
                                                refreshOverNetwork();
                                            }
                                        }
                                    });

                            subscriptions.add(subscription);

                        }
                    }
                });

        // Remember the subscription in our pool of subscriptions for later cleanup.
        subscriptions.add(subscription);
    }

    /**
     * Global cleanup of the fragment's observables
     * when onDestroy() is called.
     */
    @Override
    public void onDestroy() {

        // Clean up all the pending subscriptions in one shot.
        subscriptions.unsubscribe();
        // Call up the super class to destroy anything else.
        super.onDestroy();
    }

    /**
     * Click Listener to handle every row being touched.
     */
    final class HistoryTxnClickListener implements View.OnClickListener {

        /**
         * Called when the view is touched.
         *
         * @param v The View
         */
        @Override
        public void onClick(View v) {

            // The row's position is looked up at click time, so a recycled row opens the
            // transaction it currently shows.
            int position = txnListView.getChildAdapterPosition(v);
            TxnAdapter shownAdapter = (TxnAdapter) txnListView.getAdapter();
            if (position == RecyclerView.NO_POSITION || shownAdapter == null) {
                return;
            }

            // Navigate to the detail View.
            Intent intent = new Intent(getActivity(),HistoryDetailActivity.class);
            // The transaction goes to the detail screen as an extra under the key "WibmoTxn"; the
            // reading side must use the same key.
            intent.putExtra("WibmoTxn", shownAdapter.txns[position]);
            // A historyType of 1 or 3 opens the detail screen with a shared-element transition
            // from the row's sendmoneytransactionprofilepics view, named "txn_icon". The row
            // layout used for these types must contain that view. Other types start the activity
            // plainly.
            if (historyType == 1 || historyType == 3) {
                Pair[] sharedElements = {Pair.create(v.findViewById(R.id.sendmoneytransactionprofilepics), "txn_icon")};
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), sharedElements);
                android.support.v4.app.ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
            }else {
                startActivity(intent);
            }
        }
    }

    /**
     * Caches the row's views. Which ids exist depends on the row layout chosen in
     * onCreateViewHolder(), so some fields may be null. onBindViewHolder() touches the date,
     * month, year and type-text views only when historyType is 2, and the icon views otherwise.
     */
    final class TxnViewHolder extends RecyclerView.ViewHolder {

        private TextView narrationText;

        private ImageView txnIcon;

        private ImageView txnIconUnderlay;

        private TextView dateText;

        private TextView monthText;

        private TextView yearText;

        private TextView amountText;

        private TextView txnTypeText;

        private TextView fullDateText;

        /**
         * Viewholder to store the views of a list row.
         *
         * @param itemview The view of the row.
         */
        public TxnViewHolder(View itemview) {
            super(itemview);

            narrationText = (TextView) itemview.findViewById(R.id.history_txnrow_narration);

            txnIcon = (ImageView) itemview.findViewById(R.id.history_txn_img);

            txnIconUnderlay = (ImageView) itemview.findViewById(R.id.history_txn_img_underlay);

            amountText = (TextView) itemview.findViewById(R.id.history_txnrow_amount);

            dateText = (TextView) itemview.findViewById(R.id.history_txnrow_date);

            monthText = (TextView) itemview.findViewById(R.id.history_txnrow_month);

            yearText = (TextView) itemview.findViewById(R.id.history_txnrow_year);

            txnTypeText = (TextView) itemview.findViewById(R.id.txn_type_text);

            fullDateText = (TextView) itemview.findViewById(R.id.history_txnrow_date);

        }
    }

    /**
     * Adapter to hold all the rows and the layout for displaying
     * the list view.
     */
    final class TxnAdapter extends RecyclerView.Adapter {

        /**
         * Transactions shown in the list.
         */
        private WibmoTxn[] txns;

        /**
         * Constructor to initialize the adapter list.
         *
         * @param txns Transactions.
         */
        public TxnAdapter(WibmoTxn[] txns) {
            // Keeps the array reference passed in. The fragment builds a new adapter each time it
            // shows a new txns.
            this.txns = txns;
        }

        /**
         * Return the size of this dataset (invoked by the layout manager)
         *
         * @return The number of items in the dataset.
         */
        @Override
        public int getItemCount() {
            // This fragment builds an adapter only when txns is non-null, so this length read
            // always has an array.
            return txns.length;
        }

        /**
         * Called when RecyclerView needs a new list of layout object
         * to represent an item.
         *
         * @param parent The parent components to the view group.
         * @param viewType The type of the view.
         * @return The new view holder with the view reserved.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Create a new view.

            View view = null;
            // A historyType of 2 gets the a2 row layout. onBindViewHolder() switches on the same
            // value, so the two checks must stay alike.
            if (historyType == 2)
            {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_wallet_account_history_row_no_balance_v2_a2, parent, false);

            }else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_wallet_account_history_row_no_balance, parent, false);
            }
            // Add a listener to the event.
            view.setOnClickListener(new HistoryTxnClickListener());

            return new TxnViewHolder(view);
        }

        /**
         * Invoked by the layout manager to replace the contents of a
         * row.
         *
         * @param holder The holder to modify
         * @param position The position at which to display the row.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            TxnViewHolder catalogHolder = (TxnViewHolder) holder;

            WibmoTxn txn = txns[position];

            // Null entries leave the row untouched, so a recycled row keeps what it last showed.
            if (txn != null) {

                catalogHolder.narrationText.setText(txn.orderId);
                // When the currency text equals currency_rs_text, the currency symbol string is
                // shown in its place before the value. With no currency text the value is shown
                // alone.
                if(UserSession.getCurrencyText() != null) {
                    if (getString(R.string.currency_rs_text).equals(UserSession.getCurrencyText())) {
                        catalogHolder.amountText.setText(getString(R.string.currency_rs_symbol) + " " + txn.currency);
                    } else {
                        catalogHolder.amountText.setText(UserSession.getCurrencyText() + " " + txn.currency);
                    }
                }else {
                    catalogHolder.amountText.setText(txn.currency);
                }
                if (historyType == 2)
                {
                    if (txn.merchantId !=null) {
                        String datemonth = txn.merchantId.toString();
                        // The merchantId text needs at least three space-separated parts. The
                        // first becomes the date, the second the month in upper case, and the
                        // third the year with commas removed.
                        String[] dates = datemonth.split(" ");
                        String date = dates[0];
                        String month = dates[1].toUpperCase();
                        String year = dates[2];
                        year = year.replace(",","");
                        catalogHolder.dateText.setText(date);
                        catalogHolder.monthText.setText(month);
                        catalogHolder.yearText.setText(year);
                    }else {
                        catalogHolder.dateText.setText("");
                    }
                    UiUtils.setTxnDescription(getContext(), txn, catalogHolder.txnTypeText);
                }else {
                    if (txn.merchantId !=null) {
                        catalogHolder.fullDateText.setText(txn.merchantId.toString());
                    }else {
                        catalogHolder.fullDateText.setText("");
                    }
                    UiUtils.setTxnIcon(getContext(), false, txn, catalogHolder.txnIcon, catalogHolder.txnIconUnderlay, true);
                }
                // Status 'w' gets the debit amount style and 'd' the credit style. Any other
                // status only sets the text colour to black.
                if (txn.statusCode == 'w')
                    catalogHolder.amountText.setTextAppearance(getContext(), R.style.WibmoFontTableHistoryAmountDebit);
                else if (txn.statusCode == 'd')
                    catalogHolder.amountText.setTextAppearance(getContext(), R.style.WibmoFontTableHistoryAmountCredit);
                else
                    catalogHolder.amountText.setTextColor(getContext().getResources().getColor(R.color.black_color));

            }
        }
    }
}
