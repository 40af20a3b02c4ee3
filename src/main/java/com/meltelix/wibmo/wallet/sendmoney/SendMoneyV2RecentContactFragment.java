/*
 * Lists one row per distinct contact key, an email or phone-like string, taken from the
 * transaction history, and opens the send-money detail screen for a tapped row. onCreateView binds
 * the views and sets up the list. onActivityCreated then reads the history on an io thread,
 * fetching it again when the cache is empty or marked for refresh, and narrows it through
 * filterTransactions and isDuplicate into the shared txns array. The main-thread observer wraps
 * txns in a TransactionAdapter and toggles the empty message, and row clicks index that same
 * array.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.ui.DividerItemDecoration;
import com.meltelix.wibmo.hdfc.R;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SendMoneyV2RecentContactFragment extends Fragment {
    /**
     * Taken from the hosting activity, which must implement WaitView or the cast in onCreateView
     * throws. startWait and stopWait bracket each load.
     */
    WaitView waitListener;
    /**
     * Filter mode set by the tab activity: "email" keeps only valid email keys, "mobile" keeps
     * keys with no letters, and any other value keeps all of them.
     */
    String accessType;
    // UI Components
    @BindView(R.id.history_notxn_text)
    TextView noTxnTextView;
    @BindView(R.id.txnListView)
    RecyclerView recContactView;
    private LinearLayoutManager layoutManager;
    private Context context;

    TransactionAdapter adapter = null;
    /**
     * Written on the io thread and read on the main thread; a row's adapter position is its index
     * here.
     */
    WibmoTxn[] txns = null;
    /**
     * Stops a second load from starting while one is running. It is cleared when a result or error
     * arrives, and reset in onCreateView so a recreated view loads again.
     */
    volatile boolean loading = false;

    private CompositeSubscription compositeSubscription = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
        super.onCreateView(pInflater, pContainer, pSavedInstanceState);
        // The instance survives configuration changes, keeping txns, accessType and any running
        // load. That is why loading is reset below and onDetach releases the old activity.
        setRetainInstance(true);
        context = getActivity();
        final View v = pInflater.inflate(R.layout.fragment_wallet_recent_contacts_v2, pContainer, false);
        ButterKnife.bind(this, v);
        // Set only when empty; onDetach clears it for the departing activity, so after recreation
        // the new host takes its place.
        if  ( waitListener==null) {
            waitListener = (WaitView)getActivity();
        }
        loading = false;
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recContactView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recContactView.setLayoutManager(layoutManager);
        recContactView.addItemDecoration(new DividerItemDecoration(getContext()));
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!UserSession.isLoggedIn()) {
            // user not logged in
            UiUtils.goToLogin(getActivity());
            return;
        }
        if (loading)
            return;
        loading = true;

        // Dropping the cached history makes the background step find null and fetch the history
        // from the server again.
        if (UserSession.isRefreshHistory()) {
            UserSession.setTxnHistory(getActivity(), null);
            UserSession.setRefreshHistory(false);
        }
        // Captured on the main thread for the error handler, since getActivity() can be null by
        // the time an error arrives.
        final FragmentActivity activity = getActivity();

        // Start lengthy operation in a background thread

        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> observer) {
                try {
                    // Rechecked because the fragment may be detached before the io thread runs; in
                    // that case txns is left unchanged and onNext still fires.
                    FragmentActivity currentActivity = getActivity();
                    if (currentActivity == null) {
                        new Exception("i am here");
                    } else {
                        List<WibmoTxn> objList = null;

                        try {
                            objList = UserSession.getTxnHistory(currentActivity);
                            if ( objList == null ) {
                                WibmoApi.loadTransactionHistory(currentActivity);
                                objList = UserSession.getTxnHistory(currentActivity);
                            }
                        }finally {
                            // Runs even when the load throws, so this step never leaves txns null:
                            // it gets the filtered array or an empty one, and the exception still
                            // reaches onError.
                            if ( objList != null ) {
                                txns = filterTransactions(objList,accessType).toArray(new WibmoTxn[0]);
                            }
                            else {
                                txns = new WibmoTxn[0];
                            }
                            if (txns != null) {
                                new StringBuilder("txn: ").append(txns.length);
                            }
                        }
                    }
                    observer.onNext(true);
                } catch (Throwable e) {
                    observer.onError(e);

                } finally {
                    observer.onCompleted();
                }
            }
        });

        if (waitListener!=null) {
            waitListener.startWait();
        }
        Subscription subscription =
                observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
                    @Override
                    public void onNext(Object pIgnored) {
                        loading = false;
                        adapter = null;
                        // A null txns sets a null adapter, clearing the list. An empty array gets
                        // a zero-row adapter. Both cases show the no-transactions text.
                        if ( txns!=null ) {
                            adapter = new TransactionAdapter(txns);
                            new StringBuilder("getAdapter: ").append(recContactView.getAdapter());
                        }
                        recContactView.setAdapter(adapter);
                        if (txns == null || txns.length == 0)
                            noTxnTextView.setVisibility(View.VISIBLE);
                        else {
                            noTxnTextView.setVisibility(View.GONE);
                        }
                        if ( waitListener!=null )
                            waitListener.stopWait();
                    }

                    @Override
                    public void onError(Throwable pThrowable) {
                        if ( waitListener!=null )
                            waitListener.stopWait();

                        // txns was already set by the finally block, so even after a failed fetch
                        // the list and empty message are refreshed before the error is reported.
                        adapter = null;
                        if ( txns!=null ) {
                            adapter = new TransactionAdapter(txns);
                            new StringBuilder("getAdapter: ").append(recContactView.getAdapter());
                        }
                        recContactView.setAdapter(adapter);
                        if (txns == null || txns.length == 0)
                            noTxnTextView.setVisibility(View.VISIBLE);
                        else {
                            noTxnTextView.setVisibility(View.GONE);
                        }
                        loading = false;
                        UiUtils.handleError(activity, pThrowable, true);
                    }

                    @Override
                    public void onCompleted() {
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Keeps rows whose remarks is "O", keyed by gateway, or "I", keyed by authCode, and drops all
     * others and any row with a null key. Input order is kept and the first row per key wins,
     * because isDuplicate only checks rows already kept. Example with type "email": an "O" row
     * whose gateway is an email in upper case is kept. A later "I" row whose authCode is the same
     * email in lower case matches that gateway after normalizeKey and is skipped.
     */
    private static List<WibmoTxn> filterTransactions(List<WibmoTxn> pTxns, String type) {
        List<WibmoTxn> filtered = new ArrayList<>(pTxns.size());
        int len = pTxns.size();
        for ( int i=0;i<len;i++ ) {
            WibmoTxn txn = pTxns.get(i);
            if ( "email".equals(type)  ) {
                if ( "O".equals(txn.remarks )   ) {
                    // The duplicate check comes before validation, so a key that fails validation
                    // is dropped without blocking later rows.
                    if ( txn.gateway == null || isDuplicate(txn.gateway.toLowerCase(),filtered) )
                        continue;


                    new StringBuilder("Recipient:").append(txn.callbackUrl);
                    if (UiUtils.isValidEmail(txn.gateway)) {
                        filtered.add(pTxns.get(i));
                    }
                }
                else if ( "I".equals(txn.remarks) ) {
                    if ( txn.authCode == null || isDuplicate(txn.authCode.toLowerCase(),filtered) )
                        continue;

                    new StringBuilder("Sender:").append(txn.walletId);
                    if (UiUtils.isValidEmail(txn.authCode)) {
                        filtered.add(pTxns.get(i));
                    }
                }
            }else if ( "mobile".equals(type) ) {
                if ( "O".equals(txn.remarks )   ) {

                    if ( txn.gateway == null || isDuplicate(txn.gateway.toLowerCase(),filtered) )
                        continue;

                    new StringBuilder("Recipient:").append(txn.callbackUrl);
                    // Any ASCII letter disqualifies the key; digits, '+' and other symbols pass,
                    // and no length or format check is made.
                    if (!txn.gateway.matches(".*[a-zA-Z]+.*")) {
                        filtered.add(pTxns.get(i));
                    }
                }
                else if ( "I".equals(txn.remarks ) ) {
                    if ( txn.authCode == null || isDuplicate(txn.authCode.toLowerCase(),filtered) )
                        continue;

                    new StringBuilder("Sender:").append(txn.walletId);
                    if (!txn.authCode.matches(".*[a-zA-Z]+.*")) {
                        filtered.add(pTxns.get(i));
                    }
                }
            }else {
                // Any other type, including null, keeps every non-duplicate key from either
                // direction without checking its format.
                if ( "O".equals(txn.remarks )   ) {

                    if ( txn.gateway == null || isDuplicate(txn.gateway.toLowerCase(),filtered) )
                        continue;

                    new StringBuilder("Recipient:").append(txn.callbackUrl);
                    filtered.add(pTxns.get(i));

                }
                else if ( "I".equals(txn.remarks) ) {
                    if ( txn.authCode == null || isDuplicate(txn.authCode.toLowerCase(),filtered) )
                        continue;

                    new StringBuilder("Sender:").append(txn.walletId);
                    filtered.add(pTxns.get(i));
                }
            }
        }
        return filtered;
    }

    /**
     * True if pStr equals the gateway or the authCode of any row already kept. Both fields are
     * checked, so someone seen once as recipient and once as sender is listed once. Keys that are
     * not emails and are longer than 10 characters go through UiUtils.normalizeMobile first. The
     * kept rows' values are lowercased and normalized the same way before they are compared.
     */
    private static boolean isDuplicate(String pStr, List<WibmoTxn> pList ) {
        boolean duplicate=false;
        // pStr arrives already lowercased from filterTransactions; a valid email, or a key of ten
        // characters or fewer, is compared unchanged.
        if  (!UiUtils.isValidEmail(pStr) && pStr.length() > 10) {
            pStr = UiUtils.normalizePhone(pStr);
        }

        for (WibmoTxn txn:pList ) {
            if ( txn.gateway!=null  ) {
                // The assignment inside the condition keeps the match, so a break returns true and
                // a finished loop returns false. An empty list returns false.
                if ( duplicate=normalizeKey(txn.gateway).equals(pStr) ) {
                    break;
                }
            }
            if ( txn.authCode == null )
                continue;

            if ( duplicate=normalizeKey(txn.authCode).equals(pStr) ) {
                break;
            }
        }
        return duplicate;
    }


    /**
     * Applies to kept rows the same lowercase-then-normalize rule that isDuplicate applies to its
     * argument, so both sides are compared in one form.
     */
    private static String normalizeKey(String pStr) {
        String key = pStr.toLowerCase();
        if (!UiUtils.isValidEmail(key) && key.length() > 10) {
            key = UiUtils.normalizePhone(key);
        }
        return key;
    }

    @Override
    public void onDetach() {
        // Released only when it is the activity being left, so the next onCreateView can adopt the
        // new host.
        if ( waitListener==getActivity()) {
            waitListener = null;
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending load so its observer no longer touches this fragment's views.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }

    final class TransactionAdapter extends RecyclerView.Adapter<TransactionViewHolder> {
        private WibmoTxn[] txns;

        public TransactionAdapter(WibmoTxn[] pTxns) {
            txns = pTxns;
        }

        @Override
        public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_wallet_recent_contact_row, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(TransactionViewHolder holder, int position) {
            final WibmoTxn txn = txns[position];
            if (txn != null) {
                new StringBuilder("getTxnFlow: ").append(txn.remarks);
                new StringBuilder("getRecipientName: ").append(txn.callbackUrl);
                new StringBuilder("getSenderName: ").append(txn.walletId);
                new StringBuilder("getRecipientAccessString: ").append(txn.gateway);
                new StringBuilder("getSenderAccessString: ").append(txn.authCode);

                // For "O" rows the image key, name and second line come from gateway and
                // callbackUrl, and otherwise from authCode and walletId. After filtering, every
                // other row is "I".
                UiUtils.loadContactImage(SendMoneyV2RecentContactFragment.this.getContext(), holder.imgProf, "O".equals(txn.remarks) ? txn.gateway : txn.authCode);
                if ( "O".equals(txn.remarks) ) {
                    holder.nameView.setText(txn.callbackUrl);
                    holder.accessStingView.setText(txn.gateway);
                } else {
                    holder.nameView.setText(txn.walletId);
                    holder.accessStingView.setText(txn.authCode);
                }

                // A name whose text is the word "null" is replaced by a placeholder label.
                if ( "null".equals(holder.nameView.getText() ) ) {
                    holder.nameView.setText(R.string.label_no_name_in_brakets);
                }

            }
        }


        @Override
        public int getItemCount() {
            return txns.length;
        }
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.recent_prof_pic)
        ImageView imgProf;

        @BindView(R.id.history_txnrow_narration)
        TextView nameView;

        @BindView(R.id.history_phone_email)
        TextView accessStingView;

        public TransactionViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
            view.setOnClickListener(new ItemClickListener());
        }
    }

    final class ItemClickListener implements View.OnClickListener {
        @SuppressLint("LongLogTag")
        @Override
        public final void onClick(View view) {
            // NO_POSITION means the view no longer maps to an item, for example while it is being
            // removed, so the click is ignored.
            int position = recContactView.getChildAdapterPosition(view);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            Intent intent = new Intent(getActivity(), SendMoneyV2DetailActivity.class);
            intent.putExtra("sendMoneyData", txns[position]);
            // Started through the activity rather than the fragment, so under
            // SendMoneyV2TabActivity request code 101 reaches its onActivityResult, which finishes
            // that screen with the returned result code.
            getActivity().startActivityForResult(intent, 101);
        }
    }
}
