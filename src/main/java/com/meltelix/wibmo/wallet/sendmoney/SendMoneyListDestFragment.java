/*
 * Fragment form of the send-money destination grid. The host calls loadDestinations, which updates
 * the DFGroupType cache on an IO thread and, on the main thread, builds the adapter and click
 * listener once. The loading flag blocks overlapping loads, and showProgress swaps the grid for a
 * progress bar during a load. A tap first checks that the host is up and that the available
 * balance is positive, then routes by item id or name. Pending work is unsubscribed in onDestroy.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.qrcode.WibmoQRMerchantHomeActivity;

import java.util.logging.Logger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class SendMoneyListDestFragment extends Fragment {

    private static final Logger LOGGER = Logger.getLogger(SendMoneyListDestFragment.class.getName());

    /**
     * Volatile because call() writes it on the IO thread, while onCompleted and onError write it
     * on the main thread.
     */
    volatile boolean loading = false;

    private View rootView = null;
    Activity hostActivity = null;
    GridView gridView = null;
    GroupTypeAdapter adapter = null;
    /**
     * Read only in onActivityCreated, so it must be set before the fragment reaches that point.
     */
    public boolean showBorder = true;

    private ProgressBar progressBar;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    // Use this the ui_var_wallet - int for UI variant
    private int walletUiVariant;
    /**
     * Hidden when the wallet UI variant is 2.
     */
    private ImageView sendMoneyImage;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_wallet_sendmoney_dest_list, container, false);
        gridView = (GridView) rootView.findViewById(R.id.moneyDistGridview);
        progressBar = (ProgressBar) rootView.findViewById(R.id.money_dist_progress_bar);
        sendMoneyImage = (ImageView) rootView.findViewById(R.id.ac_sendmoney_img);


        // Example: with cols 3, if the grid reports -1 it is set to 3; if getNumColumns then
        // reports 3, the next check asks for 4.
        int cols = getResources().getInteger(R.integer.no_of_cols_for_send_money_fragment);

        // Use the configured column count when the grid reports none
        if(gridView.getNumColumns()==-1){
            gridView.setNumColumns(cols);
        }
        // Each check asks for one more column than cols whenever cols is at least the count the
        // grid reports.
        if (cols >= gridView.getNumColumns()) {
            gridView.setNumColumns(++cols);
        }
        // With W2QR transfer enabled, the same check can add one more column.
        if (RemoteConfigFlags.isW2qrTransferEnabled()) {
            if (cols >=  gridView.getNumColumns() ) {
                gridView.setNumColumns(++cols);
            }
        }

        // Stored here so the load and click code can use it; onNext returns early when it is null.
        hostActivity = getActivity();
        // Reset on every view creation, so a recreated view can load again.
        loading = false;
        walletUiVariant = hostActivity.getResources().getInteger(R.integer.ui_var_wallet);
        if(walletUiVariant == 2) {
            sendMoneyImage.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The background is chosen here rather than in onCreateView, so showBorder can be changed
        // after the fragment is created but before its activity is created.
        if (showBorder) {
            rootView.setBackgroundResource(R.drawable.customborder);
        } else {
            rootView.setBackgroundDrawable(null);
        }
    }

    /**
     * The fragment's own lifecycle methods do not call this, so the host must call it after
     * onCreateView has set up gridView and progressBar. While a previous load is still running, a
     * call does nothing.
     */
    public final void loadDestinations() {
        LOGGER.finer("In refresh: " + loading);
        if (!loading) {

            final Observable<Boolean> o = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        // Set inside the work on the IO thread, not before subscribing. It is
                        // cleared by onCompleted, which the finally block always sends.
                        loading = true;
                        DFGroupType.updateIfRequired(hostActivity);

                        // Force a refresh when the first cached entry has no id
                        if (DFGroupType.getArray() != null && DFGroupType.getArray().length > 1
                                && DFGroupType.getArray()[0].getId() == null) {
                            // Example: a cached array of 3 entries whose first id is null triggers
                            // a forced update. An array of length 1 never does, because the length
                            // must be greater than 1.
                            DFGroupType.updateForce(hostActivity);
                        }
                        subscriber.onNext(new Boolean(true));
                    } catch (Throwable t) {
                        LOGGER.severe("Error: " + t);
                        subscriber.onError(t);
                    } finally {
                        subscriber.onCompleted();
                    }
                }
            });


            // Captured when the load starts and used by onError for the error display.
            final Activity activity = getActivity();
            showProgress(true);
            Subscription subs = o
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onCompleted() {
                            // Called after onNext and after onError alike, because call() sends
                            // onCompleted in its finally block.
                            loading = false;
                        }

                        @Override
                        public void onError(Throwable e) {
                            showProgress(false);
                            UiUtils.handleError(activity, e, true);
                            loading = false;
                        }

                        @Override
                        public void onNext(Boolean value) {

                            showProgress(false);

                            try {
                                if (hostActivity == null) {
                                    return;
                                }

                                LOGGER.finer("fdListAdapter: " + adapter);
                                // The adapter and listener are created only once; later loads
                                // leave the grid as it is.
                                if (adapter == null) {
                                    if (DFGroupType.getArray() != null) {

                                        int walletUiVariant = getActivity().getResources().getInteger(R.integer.ui_var_wallet);
                                        // Variant 1 selects the small cell layout and variant 2
                                        // the a2 layout; for any other value it stays 0.
                                        int layoutResId = 0;

                                        if (walletUiVariant == 1) {
                                            layoutResId = R.layout.activity_wallet_send_money_dest_grid_small;
                                        } else if (walletUiVariant == 2) {
                                            layoutResId = R.layout.activity_wallet_send_money_dest_grid_small_a2;
                                        }

                                        adapter = new GroupTypeAdapter(hostActivity, layoutResId, DFGroupType.getArray());
                                        // The listener is attached only when the grid has no
                                        // adapter yet.
                                        if (gridView.getAdapter() == null) {
                                            gridView.setAdapter(adapter);
                                            OnItemClickListener listener = new OnItemClickListener() {
                                                @Override
                                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                                                        long id) {

                                                    // When the host is down, only a toast is shown and
                                                    // no other check runs.
                                                    if(UserSession.isHostDown()){
                                                        UiUtils.showLongToast(getActivity(), getString(R.string.error_cms_down));
                                                        return;
                                                    }
                                                    // Example: a balance that parses to 0 opens the
                                                    // load-money prompt with amount 0L and stops. A
                                                    // NumberFormatException shows the invalid-amount
                                                    // toast, and an IllegalStateException shows the
                                                    // host-down toast.
                                                    double values = 0;
                                                    try {
                                                        values = ServiceApiClient.parseAmount(UserSession.getAvailableBalance());
                                                        if (values <= 0) {
                                                            CoreHelper.showLoadMoneyPrompt(hostActivity, 0L);
                                                            return;
                                                        }

                                                    } catch (NumberFormatException e) {
                                                        UiUtils.showLongToast(getActivity(), getActivity().getString(R.string.error_amount_valid));
                                                        return;
                                                    }catch (IllegalStateException e) {
                                                        UiUtils.showLongToast(getActivity(), getString(R.string.error_cms_down));
                                                        return;
                                                    }
                                                    // Taken from the adapter view that got the tap, so
                                                    // it matches the bound array.
                                                    DFGroupType item = (DFGroupType) parent.getItemAtPosition(position);
                                                    LOGGER.finer("Go: " + item.getName());
                                                    LOGGER.finer("Got name: " + item.getName());
                                                    LOGGER.finer("Got id: " + item.getId());
                                                    // Routes by id first (bank, qrcode) and then by name
                                                    // (Email, Mobile). An item that matches none of
                                                    // these does nothing.
                                                    if ("bank".equals(item.getId())) {

                                                        UiUtils.openSendMoneyForResult(hostActivity);

                                                    } else if ("qrcode".equals(item.getId())) {

                                                        Intent intent = new Intent(hostActivity, WibmoQRMerchantHomeActivity.class);
                                                        // Started from the host activity with request code
                                                        // 101, so the result goes to the host's
                                                        // onActivityResult and not to this fragment.
                                                        hostActivity.startActivityForResult(intent, 101);


                                                    } else if ("Email".equals(item.getName())) {

                                                        UiUtils.openSendMoneyList(hostActivity, item, "email");

                                                    } else if ("Mobile".equals(item.getName())) {

                                                        UiUtils.openSendMoneyList(hostActivity, item, "mobile");
                                                    }

                                                }
                                            };

                                            gridView.setOnItemClickListener(listener);
                                        }
                                    } else {
                                        LOGGER.finer("Something wrong! " + DFGroupType.getValues());

                                    }
                                }
                            } catch (Throwable t) {
                                throw t;
                            }
                        }
                    });

            // Held so onDestroy can unsubscribe and stop callbacks after the fragment is gone.
            subscriptions.add(subs);
        }

    }

    /**
     * Swaps the grid and progress bar with INVISIBLE instead of GONE, so the layout keeps its
     * size. If the host implements WaitView, its wait indicator is started or stopped as well.
     */
    public final void showProgress(boolean show) {
        Activity activity = getActivity();
        WaitView waitView = null;

        if (activity instanceof WaitView) {
            waitView = (WaitView) activity;
        }

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
            if (waitView != null) {
                waitView.startWait();
            }
        } else {
            progressBar.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
            if (waitView != null) {
                waitView.stopWait();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unsubscribing drops pending loads, so no callback touches views after the fragment is
        // destroyed.
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
        super.onDestroy();
    }
}
