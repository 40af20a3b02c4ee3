/*
 * Shows the signed-in user's wallet transaction history as a list, with a refresh button and
 * pull-to-refresh. When the activity is created it reads the cached history on an RxJava IO
 * thread, stores it in the shared txns array and, back on the main thread, rebuilds the list
 * adapter from that array. A refresh sets the session flags, passes null to writeHistoryCache, and
 * loads fresh history from UserSession; if that returns null it calls the API and reads again. The
 * volatile loading flag stops overlapping refreshes, and every subscription goes into one
 * CompositeSubscription that onDestroy cancels. onCreateView must run before onActivityCreated,
 * which uses rootView and swipeRefresh.
 */
package com.meltelix.wibmo.wallet.account;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.sendmoney.SendMoneyListDestFragment;

import java.util.List;


/**
 * Fragment holding the history list; txns is written on a background thread and read on the main
 * thread by updateTxnList and the adapter.
 */
public class HistoryFragment extends Fragment {

    SwipeRefreshLayout swipeRefresh = null;
	ListView txnListView = null;
    HistoryTxnAdapter adapter = null;
    /**
     * Null until the first load finishes; afterwards an empty array means no history, and the
     * adapter indexes this array directly.
     */
    WibmoTxn[] txns = null;
    /**
     * Volatile because the background work and the main-thread observers both run around it; the
     * refresh paths check it so only one fresh load runs at a time.
     */
    volatile boolean loading = false;
    private static int sInstanceCount = 0;

    private BalanceFragmentV2 balanceFragment;
    private SendMoneyListDestFragment sendMoneyFragment;
    Context context;
    TextView noTxnText;
	private ProgressBar progressBar;
    private LinearLayout historyTitle;

    /**
     * Inflates the layout, finds the views and wires the refresh button and swipe gesture to the
     * same load sequence; no data is loaded here.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle state) {
        super.onCreateView(inflater, container, state);
        context = this.getActivity();
        rootView = inflater.inflate(R.layout.fragment_wallet_account_history, container, false);
        txnListView = (ListView)rootView.findViewById(R.id.txnListView);
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.txnSwipeRefreshLayout);
        noTxnText = (TextView) rootView.findViewById(R.id.history_notxn_text);
        historyTitle = (LinearLayout) rootView.findViewById(R.id.history_title);

		ImageView ac_history_refresh = (ImageView) rootView.findViewById(R.id.ac_history_refresh);
		// Button refresh: marks the session for refresh, then either sends a logged-out user to
		// login or starts a fresh load unless one is already running.
		ac_history_refresh.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Setting this flag first means the isRefreshHistory branch below is taken on
                // every click that gets past the loading check.
                UserSession.setRefreshHistory(true);
                UserSession.setReminderPending(true);
                    if(sendMoneyFragment!=null)
                    sendMoneyFragment.loadDestinations();
                if (!UserSession.isLoggedIn()) {
                    UiUtils.goToLogin(HistoryFragment.this.getActivity());
                } else {
                    if (!loading) {
                        loading = true;
                        // Passes null to writeHistoryCache, then clears the flag so the next check
                        // does not repeat it.
                        if (UserSession.isRefreshHistory()) {
                            UserSession.writeHistoryCache(HistoryFragment.this.getActivity(), null);
                            UserSession.setRefreshHistory(false);
                        }

                        // Captured on the main thread for the error handler, since getActivity may
                        // return null once the fragment is detached.
                        final FragmentActivity finalActivity = HistoryFragment.this.getActivity();
                        Observable observable = Observable.create(new Observable.OnSubscribe() {
                            @Override
                            public void call(Object o) {
                                final Subscriber subscriber = (Subscriber) o;
                                try {
                                    // If the fragment has been detached, txns is left unchanged
                                    // but onNext still fires, so the list is rebuilt from the old
                                    // array.
                                    FragmentActivity activity = HistoryFragment.this.getActivity();
                                    if (activity != null) {
                                        // Fresh read first; only a null result triggers the
                                        // network call. For example, null then a 5-item list gives
                                        // a 5-element array, while null twice gives an empty
                                        // array.
                                        List txList = UserSession.loadHistoryFresh(activity);

                                        if (txList == null) {
                                            WibmoApi.loadTransactionHistory(activity);
                                            txList = UserSession.loadHistoryFresh(activity);
                                        }
                                        if (txList != null) {
                                            txns = (WibmoTxn[]) txList.toArray(new WibmoTxn[0]);
                                        } else {
                                            txns = new WibmoTxn[0];
                                        }
                                    }
                                    // The finally block calls onCompleted after both onNext and
                                    // onError; the observers below do nothing on completion.
                                    subscriber.onNext(new Boolean(true));
                                } catch (Throwable th) {
                                    subscriber.onError(th);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });
                        // Starts the wait indicator and the swipe spinner before subscribing; both
                        // are cleared in onError and onNext.
                        toggleWait(true);;
                        loading = true;
                        swipeRefresh.setRefreshing(true);
                        // The load runs on the IO scheduler, and the results come back on the main
                        // thread, where the views may be touched.
                        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(final Throwable e) {
                                toggleWait(false);
                                swipeRefresh.setRefreshing(false);
                                loading = false;
                                // On error the list is not rebuilt, so rows from the previous load
                                // stay on screen.
                                UiUtils.handleError(finalActivity, e, true);
                            }

                            @Override
                            public void onNext(final Object flag) {
                                toggleWait(false);
                                swipeRefresh.setRefreshing(false);
                                loading = false;
                                updateTxnList();
                            }
                        });
                        // Registered so that onDestroy can cancel the load before the observer
                        // touches a destroyed view.
                        subscriptions.add(subscription);

                    }
                }
				// Runs even when the user is logged out or a load is already in progress.
				if (balanceFragment != null) {
					UserSession.setHistoryCacheFresh(true);
					balanceFragment.refreshData();
				}
			}
		});


        progressBar=(ProgressBar) rootView.findViewById(R.id.history_progress_bar);

        swipeRefresh.setColorSchemeColors(com.telrovan.R.color.logo_color_blue,com.telrovan.R.color.logo_color_green,com.telrovan.R.color.logo_color_orange);
        // Pull-to-refresh follows the same steps as the refresh button above.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                    UserSession.setRefreshHistory(true);
                    UserSession.setReminderPending(true);
                    if(sendMoneyFragment!=null)
                        sendMoneyFragment.loadDestinations();
                if (!UserSession.isLoggedIn()) {
                    UiUtils.goToLogin(HistoryFragment.this.getActivity());
                } else {
                    if (!loading) {
                        loading = true;

                        if (UserSession.isRefreshHistory()) {
                            UserSession.writeHistoryCache(HistoryFragment.this.getActivity(), null);
                            UserSession.setRefreshHistory(false);
                        }

                        final FragmentActivity finalActivity = HistoryFragment.this.getActivity();
                        Observable observable = Observable.create(new Observable.OnSubscribe() {
                            @Override
                            public void call(Object o) {
                                final Subscriber subscriber = (Subscriber) o;
                                try {
                                    FragmentActivity activity = HistoryFragment.this.getActivity();
                                    if (activity != null) {
                                        List txList = UserSession.loadHistoryFresh(activity);

                                        if (txList == null) {
                                            WibmoApi.loadTransactionHistory(activity);
                                            txList = UserSession.loadHistoryFresh(activity);
                                        }
                                        if (txList != null) {
                                            txns = (WibmoTxn[]) txList.toArray(new WibmoTxn[0]);
                                        } else {
                                            txns = new WibmoTxn[0];
                                        }
                                    }
                                    subscriber.onNext(new Boolean(true));
                                } catch (Throwable th) {
                                    subscriber.onError(th);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });
                        toggleWait(true);;
                        loading = true;
                        swipeRefresh.setRefreshing(true);
                        Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(final Throwable e) {
                                toggleWait(false);
                                swipeRefresh.setRefreshing(false);
                                loading = false;
                                UiUtils.handleError(finalActivity, e, true);
                            }

                            @Override
                            public void onNext(final Object flag) {
                                toggleWait(false);
                                swipeRefresh.setRefreshing(false);
                                loading = false;
                                updateTxnList();
                            }
                        });
                        subscriptions.add(subscription);

                    }
                }
                if (balanceFragment != null) {
                    UserSession.setHistoryCacheFresh(true);
                    balanceFragment.refreshData();
                }
            }
        });

        // Cleared because the view is newly built and no load started here is running yet.
        loading = false;
        return rootView;
    }
    /**
     * Runs after onCreateView and fills the list from the cached history only; this path makes no
     * fresh read or network call.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (showBorder) {
            rootView.setBackgroundResource(R.drawable.customborder);
        } else {
            rootView.setBackgroundDrawable(null);
        }
        final FragmentActivity activity = HistoryFragment.this.getActivity();
        Observable observable = Observable.create(new Observable.OnSubscribe() {
            @Override
            public void call(Object o) {
                final Subscriber subscriber = (Subscriber) o;
                try {
                    FragmentActivity activity = HistoryFragment.this.getActivity();
                    if (activity != null) {
                        List txList = null;
                        // an empty list is shown when reading the cache fails
                        try {
                            // If this throws, the finally below still sets txns to an empty array,
                            // and the exception then reaches the outer catch and goes to onError.
                            txList = UserSession.loadHistoryCache(activity);
                        } finally {
                                if (txList != null) {
                                txns = (WibmoTxn[]) txList.toArray(new WibmoTxn[0]);
                            } else {
                                txns = new WibmoTxn[0];
                            }
                        }
                    }
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable th) {
                    subscriber.onError(th);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        toggleWait(true);;
        loading = true;
        swipeRefresh.setRefreshing(true);
        // onBackpressureBuffer queues emissions that the subscriber has not yet requested; this
        // observable emits a single value.
        Subscription subscription = observable.onBackpressureBuffer().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(final Throwable e) {
                toggleWait(false);
                swipeRefresh.setRefreshing(false);
                loading = false;
                // Unlike the refresh paths, an error here still rebuilds the list, so the empty
                // array from the cache finally block is shown with an empty-state message before
                // the error is handled.
                updateTxnList();
                UiUtils.handleError(activity, e, true);
            }

            @Override
            public void onNext(final Object flag) {
                toggleWait(false);
                swipeRefresh.setRefreshing(false);
                loading = false;
                updateTxnList();
            }
        });
        subscriptions.add(subscription);
    }

    /**
     * If the host activity implements WaitView, it starts or stops that wait display; otherwise
     * UiUtils locks the screen orientation while busy and resets it when done. Each true call is
     * paired with a false call in an observer.
     */
    public final void toggleWait(boolean enabled) {
        final FragmentActivity activity = this.getActivity();
        WaitView waitView = null;
        if (activity instanceof WaitView) {
            waitView = (WaitView)activity;
        }
        if (enabled) {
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


    /**
     * Created with the fragment; once unsubscribed in onDestroy, RxJava's CompositeSubscription
     * unsubscribes anything added later straight away.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();


    @Override
    public void onDestroy() {
        subscriptions.unsubscribe();
        super.onDestroy();
    }



    /**
     * Builds a new adapter on each call instead of updating the old one. A null txns sets a null
     * adapter, which empties the list, and a null or zero-length array shows the empty-state text;
     * INVISIBLE hides it but keeps its layout space.
     */
    private void updateTxnList() {
        adapter = null;
        if (txns != null) {
            adapter = new HistoryTxnAdapter(context, txns);
        }
        txnListView.setAdapter(adapter);

        if ((txns == null) || (txns.length == 0)) {
            noTxnText.setVisibility(View.VISIBLE);
        } else {
            noTxnText.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * Backed by the array it is given in the constructor; rows read their data from the fragment's
     * txns field at the same index.
     */
    final class HistoryTxnAdapter extends ArrayAdapter<WibmoTxn> {
        public HistoryTxnAdapter(Context context, WibmoTxn[] txnList) {
            super(context, R.layout.fragment_wallet_account_history_row_no_balance, txnList);
        }
        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.fragment_wallet_account_history_row_no_balance, null);
            }
            // Matches the constructor's array as long as txns has not been replaced since
            // updateTxnList built this adapter.
            WibmoTxn txn = txns[position];
            // A null entry skips all field updates, but the row still gets a null tag and a click
            // listener.
            if (txn != null) {
                TextView tv;
                tv = (TextView)rowView.findViewById(R.id.history_txnrow_narration);
                tv.setText(txn.orderId);
                TextView amountView = (TextView)rowView.findViewById(R.id.history_txnrow_amount);
                amountView.setText(txn.currency);
                tv = (TextView)rowView.findViewById(R.id.history_txnrow_date);
                // A null date is written as an empty string so a reused row does not show an older
                // date.
                if (txn.date != null) {
                    tv.setText(txn.date.toString());
                } else {
                    tv.setText("");
                }
                final ImageView txnImage = (ImageView)rowView.findViewById(R.id.history_txn_img);
                final ImageView txnImageUnderlay = (ImageView)rowView.findViewById(R.id.history_txn_img_underlay);
                UiUtils.setTxnIcon(this.getContext(), false, txn, txnImage, txnImageUnderlay, true);
                // Status 'w' uses the debit style and 'd' the credit style; any other code leaves
                // whatever appearance the reused view already had.
                if (txn.statusCode == 'w') {
                    amountView.setTextAppearance(this.getContext(), R.style.WibmoFontTableHistoryAmountDebit);
                } else if (txn.statusCode == 'd') {
                    amountView.setTextAppearance(this.getContext(), R.style.WibmoFontTableHistoryAmountCredit);
                }
            }
            // The click handler reads the transaction back from this tag rather than from the list
            // position.
            rowView.setTag(txn);
            final View clickedRow = rowView;
            // Opens HistoryDetailActivity with the tapped transaction under the "WibmoTxn" extra.
            rowView.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), HistoryDetailActivity.class);
                    intent.putExtra("WibmoTxn", (WibmoTxn) v.getTag());
                     View images = clickedRow.findViewById(R.id.sendmoneytransactionprofilepics);
                     View name = clickedRow.findViewById(R.id.history_txnrow_amount);
                     Pair[] pairs = new Pair[1];
                     // Pairs the row's profile picture view with the shared transition name
                     // "txn_icon" for the scene transition into the detail screen.
                     pairs[0] = (Pair.create(images, "txn_icon"));
                     ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), pairs);

                     android.support.v4.app.ActivityCompat.startActivity(getActivity(), intent,options.toBundle());
                }
            });
            return rowView;
        }
    }

    /**
     * Read in onActivityCreated: true gives the root view the custom border drawable, and false
     * removes its background.
     */
    private boolean showBorder = true;
    /**
     * Set in onCreateView and read in onActivityCreated, so it is null until the view has been
     * inflated.
     */
    private View rootView = null;
}
