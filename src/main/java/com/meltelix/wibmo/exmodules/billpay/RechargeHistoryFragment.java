/*
 * Shows the user's recent recharge transactions in a list and lets a tapped row start a new
 * recharge prefilled from that transaction. A background request (loadHistory) fetches the history
 * and stores it in genericResponse; back on the main thread, a response with code "00" is shown
 * through HistoryAdapter and any other outcome switches to the error view. The response is saved
 * in the instance state, so a recreated fragment can redraw from it without a new request. The
 * busy indicator (setLoading), the swipe spinner and the loading flag are set together when a load
 * starts and cleared together when it ends or the view is destroyed.
 */
package com.meltelix.wibmo.exmodules.billpay;

import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.retail.billpay.RechargeHistoryGenericResponse;
import com.meltelix.wibmo.backend.pojo.retail.billpay.TransactionDetails;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.util.image.BitmapCallback;
import com.meltelix.wibmo.core.android.util.image.ImageSetterPojo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MyApplication;

import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class RechargeHistoryFragment extends Fragment {
    /**
     * Shown only in the error state, together with the refresh button, and hidden whenever the
     * list is visible.
     */
    private TextView noTxnText;
    /**
     * Set by onCreateViewHolder each time a row is created, so it refers to the most recently
     * created holder.
     */
    RechargeViewHolder viewHolder;
    private View rootView = null;
    private HistoryAdapter adapter = null;
    private RecyclerView recyclerView = null;
    /**
     * Taken from genericResponse by showTransactions; onBindViewHolder and RowClickListener read
     * rows from this list by adapter position.
     */
    List<TransactionDetails> transactions = null;
    private LinearLayoutManager layoutManager;
    /**
     * Holds each load's subscription so that onDestroyView can drop any pending result before the
     * views go away.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * True from the start of a load until its result or error arrives; a swipe gesture while it is
     * set starts no second request.
     */
    private volatile boolean loading = false;
    private ImageView refreshButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Written on the background thread by loadHistory and read on the main thread when the result
     * arrives; it is also the value saved in the instance state.
     */
    private RechargeHistoryGenericResponse genericResponse;
    private TextView txnLimitText;
    /**
     * Passed unchanged to every history request the fragment makes.
     */
    String serviceType = "all";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        super.onCreateView(inflater, container, savedInstanceState);

        final Activity activity = getActivity();

        // Cleared here because a recreated view must not inherit a load flag from a view that was
        // destroyed.
        loading = false;

        rootView = inflater.inflate(R.layout.fragment_recharge_history, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rechargeListView);

        refreshButton = (ImageView) rootView.findViewById(R.id.recharge_history_refresh);
        noTxnText = (TextView) rootView.findViewById(R.id.history_notxn_text);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.txnSwipeRefreshLayout);
        txnLimitText = (TextView) rootView.findViewById(R.id.txnLimit);

        layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        // The refresh button is visible only in the error state, so this is the user's retry path
        // after a failed load.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the swipe listener, this does not check the loading flag.
                loadHistory(RechargeHistoryFragment.this.getActivity(), serviceType);
            }
        });

        swipeRefreshLayout.setColorSchemeResources(com.telrovan.R.color.logo_color_blue, com.telrovan.R.color.logo_color_green, com.telrovan.R.color.logo_color_orange);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignores the gesture while a load is in progress, so overlapping requests do not
                // both write genericResponse.
                if (!loading)
                    loadHistory(activity, serviceType);
            }
        });
        return rootView;
    }

    /**
     * Switches between two mutually exclusive states: true shows only the refresh button and the
     * no-transactions text, false shows the list and the limit text.
     */
    private void setErrorVisible(boolean errorVisible) {
        if (errorVisible) {
            swipeRefreshLayout.setVisibility(View.GONE);
            txnLimitText.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            noTxnText.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            txnLimitText.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            noTxnText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The wasSaved flag is written only by this fragment's onSaveInstanceState, so a bundle
        // without it is handled as a fresh start.
        if (savedInstanceState != null && savedInstanceState.getBoolean("wasSaved", false)) {
            genericResponse = (RechargeHistoryGenericResponse) savedInstanceState.getSerializable("rechargeHistoryGenericResponse");

            if (genericResponse != null) {

                // Only response code "00" shows the list. Any other code shows the error view. A
                // saved state with a null response reloads the history.
                if ("00".equals(genericResponse.getResponseCode())) {
                    showTransactions();
                } else {
                    // Error while Loading history
                    setErrorVisible(true);
                }
            } else {
                loadHistory(this.getActivity(), serviceType);
            }
        } else {
            // Without saved state the history is fetched. With it, a saved non-null response is
            // reused and no request is made.
            loadHistory(this.getActivity(), serviceType);
        }

    }

    /**
     * Replaces any previous adapter with a new one built from the current response, so each
     * successful load redraws the whole list.
     */
    private void showTransactions() {
        transactions = genericResponse.getRecentTransaction();

        adapter = null;

        setErrorVisible(false);

        if (genericResponse != null) {
            adapter = new HistoryAdapter(genericResponse);
        }
        // A null adapter here leaves the RecyclerView with no rows.
        recyclerView.setAdapter(adapter);
    }

    /**
     * Runs the request on an IO thread and delivers the outcome on the main thread, where the UI
     * is updated. The result is passed through the genericResponse field; the emitted Boolean
     * carries no data.
     */
    private void loadHistory(final Context context, final String serviceType) {

        final Activity activity = getActivity();

        Observable<Boolean> loadTask = Observable.create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                try {

                    // Any exception or error thrown by the request is caught below and delivered
                    // to onError instead of reaching the IO thread.
                    genericResponse = BillPayRequests.rechargeHistory2(context, serviceType);

                    subscriber.onNext(true);

                } catch (Throwable ex) {
                    subscriber.onError(ex);
                } finally {
                    // Runs after both onNext and onError; once an error has ended the stream,
                    // RxJava ignores this completion.
                    subscriber.onCompleted();
                }

            }
        });


        // The busy indicator, the swipe spinner and the flag are set together, and each branch of
        // the observer clears all three.
        setLoading(true);
        swipeRefreshLayout.setRefreshing(true);
        loading = true;

        Subscription subscription = loadTask
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        setLoading(false);
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);

                        // Error while Loading history
                        setErrorVisible(true);
                        // The error view is shown before the shared handler reports the failure to
                        // the user.
                        UiUtils.handleError(activity, e, true);

                    }

                    @Override
                    public void onNext(Boolean result) {

                        setLoading(false);
                        loading = false;
                        swipeRefreshLayout.setRefreshing(false);

                        // Both a missing response and a code other than "00" fall back to the
                        // error view, the same rule onActivityCreated applies to a saved response.
                        if (genericResponse != null) {

                            if ("00".equals(genericResponse.getResponseCode())) {
                                showTransactions();
                            } else {
                                // Error while Loading history
                                setErrorVisible(true);
                            }
                        } else {
                            // Error while Loading history
                            setErrorVisible(true);
                        }

                    }
                });

        // Keeping the subscription lets subscriptions.clear() in onDestroyView unsubscribe it, so
        // a late result does not reach destroyed views.
        subscriptions.add(subscription);
    }

    /**
     * When the host activity implements WaitView, its wait indicator shows the busy state.
     * Otherwise the screen orientation is locked for the duration of the load and reset
     * afterwards.
     */
    public final void setLoading(boolean loading) {
        FragmentActivity activity = this.getActivity();

        WaitView waitView = null;
        if (activity instanceof WaitView) {
            waitView = (WaitView) activity;
        }

        if (loading) {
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
    public void onDestroyView() {
        // Ends the busy state only when a load is still pending, so the activity's wait indicator
        // or orientation lock is not left on after the view goes away.
        if (loading) {
            setLoading(false);
            loading = false;
        }
        // clear() unsubscribes every pending load, but the CompositeSubscription stays usable for
        // loads started from a later view.
        subscriptions.clear();
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The response is stored even when it is null; onActivityCreated treats a null response as
        // a reason to load again.
        outState.putSerializable("rechargeHistoryGenericResponse", genericResponse);
        outState.putBoolean("wasSaved", true);
    }

    /**
     * Caches the row's child views once, when the holder is created, so binding does not look them
     * up again.
     */
    final class RechargeViewHolder extends RecyclerView.ViewHolder {

        private FrameLayout contactIconLayout;

        private TextView amountText;
        private ImageView contactImg;
        private TextView subscriberIdText;
        private TextView operatorDescText;
        private ImageView operatorImg;
        private ImageView operatorTypeImg;
        private ImageView operatorTint;

        public RechargeViewHolder(final View view) {
            super(view);

            amountText = (TextView) view.findViewById(R.id.rc_txn_merchant_amount);
            contactImg = (ImageView) view.findViewById(R.id.rcContactImg);
            subscriberIdText = (TextView) view.findViewById(R.id.rcSubscriberID);
            operatorDescText = (TextView) view.findViewById(R.id.rcOperatorDesc);
            operatorImg = (ImageView) view.findViewById(R.id.rcOperatorImg);
            contactIconLayout = (FrameLayout) view.findViewById(R.id.layoutContactIcon);
            operatorTypeImg = (ImageView) view.findViewById(R.id.rcOperatorTypeImg);
            operatorTint = (ImageView) view.findViewById(R.id.rcOperatorTint);
        }
    }

    /**
     * The row count comes from the response given to the constructor, while rows are bound from
     * the fragment's transactions field; showTransactions sets both from the same response.
     */
    final class HistoryAdapter extends RecyclerView.Adapter {

        RechargeHistoryGenericResponse response;

        public HistoryAdapter(RechargeHistoryGenericResponse response) {
            this.response = response;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            final RechargeViewHolder rechargeViewHolder = (RechargeViewHolder) viewHolder;
            if (transactions != null) {
                TransactionDetails transaction = transactions.get(position);
                String operatorId = transaction.getOperatorId();
                final String serviceCode = transaction.getServiceCode();
                final String subscriberId = transaction.getSubscriberId();
                String operatorDesc = transaction.getOperatorName();
                // Both lookups use the subscriber id as a phone number to find a matching
                // contact's photo URI and display name.
                final Uri contactImgUri = UiUtils.contactUri(getActivity(), subscriberId);
                final String displayName = UiUtils.findDisplayNameByPhone(getActivity(), subscriberId);

                if (displayName != null) {
                    // Example: subscriber id 9876543210 with a matching contact shows the id
                    // followed by the contact's name in parentheses.
                    rechargeViewHolder.subscriberIdText.setText(subscriberId + " (" + UiUtils.findDisplayNameByPhone(getActivity(), subscriberId) + ")");
                } else {
                    rechargeViewHolder.subscriberIdText.setText(subscriberId);
                }
                //////txn amount calculation////////////

                String amounttxt = (Double.parseDouble(transaction.getTransactionAmount()) / 100) + "";
                amounttxt = amounttxt.substring(0, amounttxt.indexOf("."));

                rechargeViewHolder.amountText.setText(getString(R.string.currency_rs_symbol) + " " + amounttxt);

                // With a contact URI, the loader gets the contact's photo and a callback that
                // calls setServiceIcon; when that callback runs is decided by the loader. Without
                // a URI, the service icon is set straight away.
                if (contactImgUri != null) {

                    try {
                        BitmapCallback imgCallback = new BitmapCallback() {
                            @Override
                            public void run() {
                                setServiceIcon(rechargeViewHolder, serviceCode);
                            }
                        };

                        ImageSetterPojo isp = new ImageSetterPojo();
                        isp.view = rechargeViewHolder.contactImg;
                        isp.useContactPhoto = true;
                        isp.callback = imgCallback;

                        MyApplication.imageLoader.fetchImage(contactImgUri, isp);
                    } catch (Throwable ex) {
                        // A failure is reported to Bugsnag and not rethrown, so the rest of the
                        // row is still bound.
                        Bugsnag.notify(ex);
                    }
                } else {
                    setServiceIcon(rechargeViewHolder, serviceCode);
                }

                // The narration follows the service code's prefix, and "pre" anywhere in the code
                // selects the prepaid label. Example: a code starting with "data" and containing
                // "pre" formats the data narration with the operator name and the prepaid label. A
                // code with none of the three prefixes gets no narration here.
                if (serviceCode.startsWith("rc")) {
                    if (serviceCode.contains("pre")) {
                        rechargeViewHolder.operatorDescText.setText(String.format(getString(R.string.recharge_history_narration), operatorDesc, getString(R.string.label_prepaid)));

                    } else {
                        rechargeViewHolder.operatorDescText.setText(String.format(getString(R.string.recharge_history_narration), operatorDesc, getString(R.string.label_postpaid)));
                    }
                } else if (serviceCode.startsWith("data")) {
                    if (serviceCode.contains("pre")) {
                        rechargeViewHolder.operatorDescText.setText(String.format(getString(R.string.data_history_narration), operatorDesc, getString(R.string.label_prepaid)));

                    } else {
                        rechargeViewHolder.operatorDescText.setText(String.format(getString(R.string.data_history_narration), operatorDesc, getString(R.string.label_postpaid)));
                    }

                } else if (serviceCode.startsWith("dth")) {
                    rechargeViewHolder.operatorTypeImg.setImageResource(R.drawable.icon_dth_rc);
                    // The DTH narration takes its label first and the operator name second, the
                    // reverse of the recharge and data formats.
                    rechargeViewHolder.operatorDescText.setText(String.format(getString(R.string.dth_recharge_history_narration), getString(R.string.label_dth), operatorDesc));

                }

                ImageSetterPojo isp = new ImageSetterPojo();
                isp.view = rechargeViewHolder.operatorImg;
                isp.placeholder = R.drawable.wait_banner;
                isp.remoteImage = true;
                isp.errorResId = R.drawable.wait_banner;
                // The operator icon URL is the configured base string followed by the operator id
                // and ".png", with the waiting banner shown while loading and on failure.
                MyApplication.imageLoader.fetchImage(getActivity().getString(R.string.operator_icon_url) + operatorId + ".png", isp);

            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_recharge_history_row, viewGroup, false);
            // The tag holds the view type passed in, not the row position; RowClickListener gets
            // the position from the RecyclerView instead.
            itemView.setTag(Integer.valueOf(i));

            // One new listener per created row; the listener finds the row's transaction when it
            // is clicked, so recycled rows still open the right one.
            itemView.setOnClickListener(new RowClickListener());

            viewHolder = new RechargeViewHolder(itemView);

            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return response.getRecentTransaction().size();
        }

        /**
         * Replaces the contact photo with the service-type icon on a tinted background. The icon
         * is tinted under every theme except "FEDERAL", and the background colour follows the same
         * prefixes as the narration in onBindViewHolder.
         */
        void setServiceIcon(RechargeViewHolder rechargeViewHolder, String serviceCode) {
            if (!"FEDERAL".equals(ThemeHelper.getCurrentTheme())) {
                rechargeViewHolder.operatorTypeImg.setColorFilter(getResources().getColor(R.color.recharge_icon_tint));
            }
            rechargeViewHolder.contactImg.setVisibility(View.GONE);
            rechargeViewHolder.contactIconLayout.setVisibility(View.VISIBLE);
            if (serviceCode.startsWith("rc")) {
                rechargeViewHolder.operatorTypeImg.setImageResource(R.drawable.icon_mobile_rc);
                rechargeViewHolder.operatorTint.setColorFilter(getResources().getColor(R.color.hdfc_dcolor_red));

            } else if (serviceCode.startsWith("data")) {
                rechargeViewHolder.operatorTypeImg.setImageResource(R.drawable.icon_datacard_rc);
                rechargeViewHolder.operatorTint.setColorFilter(getResources().getColor(R.color.hdfc_dcolor_purple));

            } else if (serviceCode.startsWith("dth")) {
                rechargeViewHolder.operatorTypeImg.setImageResource(R.drawable.icon_dth_rc);
                rechargeViewHolder.operatorTint.setColorFilter(getResources().getColor(R.color.hdfc_dcolor_dark_blue));
            }
        }
    }

    final class RowClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            RecyclerView listView = recyclerView;
            // NO_POSITION is returned when the view no longer matches an adapter row, for example
            // while the list is being changed; the click is then ignored.
            int position = listView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            TransactionDetails transaction = transactions.get(position);
            final String serviceCode = transaction.getServiceCode();

            // Uses the same whole-unit conversion as onBindViewHolder, so the next screen is
            // prefilled with the amount shown in the row.
            String amounttxt = (Double.parseDouble(transaction.getTransactionAmount()) / 100) + "";
            amounttxt = amounttxt.substring(0, amounttxt.indexOf("."));

            // The integer resource picks the recharge screen: a value of 3 opens
            // RechargeAmountActivityV1A2, any other value opens RechargeAmountActivity.
            boolean isNewFlow = getResources().getInteger(R.integer.ui_var_billpay_sub)== 3;


            if (serviceCode.startsWith("rc") || serviceCode.startsWith("data")) {
                Intent intent=null;

                if(isNewFlow){
                    intent = new Intent(getActivity(), RechargeAmountActivityV1A2.class);
                }else{
                    intent = new Intent(getActivity(), RechargeAmountActivity.class);
                }
                intent.putExtra("action_data", transaction.getSubscriberId());
                intent.putExtra("service", serviceCode);
                intent.putExtra("amount", amounttxt);
                // The request is started through the activity, so the result with code 202 reaches
                // the activity's onActivityResult rather than this fragment.
                int requestCode = 202;
                // From Lollipop on, the row's service-type icon becomes a shared element named
                // "transition" in the scene transition to the next screen; older versions start
                // the screen without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    v.findViewById(R.id.rcOperatorTypeImg).setTransitionName("transition");
                    Pair pair = Pair.create(v.findViewById(R.id.rcOperatorTypeImg), v.findViewById(R.id.rcOperatorTypeImg).getTransitionName());
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity(), pair);
                    ActivityCompat.startActivityForResult(getActivity(),intent,requestCode, options.toBundle());
                } else {

                    getActivity().startActivityForResult(intent, requestCode);
                }

            }
            else {
                final Intent intent = new Intent(getActivity(), DthRechargeAmountActivity.class);
                intent.putExtra("action_data", transaction.getSubscriberId());
                intent.putExtra("service", serviceCode);
                intent.putExtra("amount", amounttxt);
                intent.putExtra("operatorId", transaction.getOperatorId());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    v.findViewById(R.id.rcOperatorTypeImg).setTransitionName("transition");
                    Pair pair = Pair.create(v.findViewById(R.id.rcOperatorTypeImg), v.findViewById(R.id.rcOperatorTypeImg).getTransitionName());
                    ActivityOptionsCompat options = ActivityOptionsCompat
                            .makeSceneTransitionAnimation(getActivity(), pair);
                    ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
                } else {
                    getActivity().startActivity(intent);
                }
            }


        }

    }
}
