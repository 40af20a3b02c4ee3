/*
 * Shows the wallet's available balance behind a "vault" toggle that hides or reveals it, with
 * shortcuts to the card screen and to load money. Views are bound in onCreateView, and if the
 * session remembers the vault as open, a two-second timer reopens it. onActivityCreated first
 * renders the cached balance and then calls refreshData. refreshData fetches on an io thread only
 * when the session's history cache is marked fresh, clears that mark, and re-renders on the main
 * thread. Every Rx subscription goes into one CompositeSubscription, which onDestroy cancels.
 */
package com.meltelix.wibmo.wallet.account;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.Callback2;
import com.meltelix.wibmo.hdfc.R;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class BalanceFragmentV2 extends Fragment {

    /**
     * Null until onCreateView runs; updateBalanceText returns early while it is null.
     */
    private View rootView = null;
    /**
     * Captured in onCreateView and used by the card and load-money click handlers.
     */
    private Activity hostActivity = null;
    /**
     * Optional; updateBalanceText calls it only after showing a balance other than "NA", never for
     * missing values.
     */
    Callback2 updateListener;

    /**
     * Holds the timer and fetch subscriptions so onDestroy can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @BindView(R.id.ab_balance_vault)
    TextView abalTextView;

    @BindView(R.id.ab_card_img)
    ImageView wibmoCardImageView;

    @BindView(R.id.ab_loadmoney_img)
    ImageView loadMoneyImageView;

    /**
     * toggleVault keeps one of these two panels VISIBLE and the other INVISIBLE, so both keep
     * their layout space.
     */
    @BindView(R.id.ab_balance_open)
    LinearLayout vaultOpen;
    @BindView(R.id.ab_balance_closed)
    LinearLayout vaultClosed;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The instance survives configuration changes, so fields such as subscriptions persist,
        // while the views are still inflated and bound again below.
        setRetainInstance(true);

        hostActivity = getActivity();

        rootView = inflater.inflate(R.layout.fragment_wallet_account_balance_v2, container, false);

        ButterKnife.bind(this, rootView);

        // Tapping the balance closes the vault only while it is open; tapping the closed panel
        // opens it.
        abalTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vaultOpen.getVisibility() == View.VISIBLE) {
                    toggleVault(false);
                }
            }
        });
        vaultClosed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(vaultClosed.getVisibility() == View.VISIBLE) {
                    toggleVault(true);
                }
            }
        });

        wibmoCardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UiUtils.openAccountCard(hostActivity);
            }
        });

        loadMoneyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the session reports the host as down, load money is blocked with a toast
                // instead.
                if(UserSession.isHostDown()) {
                    UiUtils.showLongToast(getActivity(), getString(R.string.error_cms_down));
                } else {
                    UiUtils.openLoadMoney(hostActivity);
                }
            }
        });

        // The saved open state is applied after a two-second delay, delivered on the main thread
        // because toggleVault changes views.
        if(UserSession.isVaultOpen(hostActivity)) {
            Activity activity = getActivity();
            Observable ob = Observable.timer(2L, TimeUnit.SECONDS)
                    .onBackpressureBuffer()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            Subscription subs = ob.subscribe(new Observer<Object>() {

                @Override
                public final void onCompleted() {
                }

                @Override
                public final void onError(Throwable e) {
                    UiUtils.handleError(activity, e, true);
                }

                @Override
                public final void onNext(Object result) {
                    toggleVault(true);
                }
            });
            subscriptions.add(subs);
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Cached values are shown first, so the screen has content while refreshData may be
        // fetching.
        updateBalanceText();
        refreshData();
    }

    /**
     * Also saves the state through UserSession.setVaultOpen, which the next onCreateView reads to
     * schedule the delayed reopen.
     */
    public void toggleVault(boolean show) {
        if(show) {
            vaultOpen.setVisibility(View.VISIBLE);
            vaultClosed.setVisibility(View.INVISIBLE);
            UserSession.setVaultOpen(getActivity(), true);
        } else {
            vaultClosed.setVisibility(View.VISIBLE);
            vaultOpen.setVisibility(View.INVISIBLE);
            UserSession.setVaultOpen(getActivity(), false);
        }
    }

    /* ********
     * Internal
     ********* */
    final void updateBalanceText() {
        if(rootView == null) {
            return;
        }

        // Identifier must exist
        if(null == UserSession.getPcAccountNumber2()) {
            // Without an account identifier, the host activity is closed instead of a balance
            // being shown.
            getActivity().finish();
            return;
        }

        final String availableBalance = UserSession.getAvailableBalance();
        final String currencyText = UserSession.getCurrencyText();

        // Set the balance if the cached values are valid
        if(null != currencyText && null != availableBalance) {
            // "NA" is shown as it is and does not notify updateListener. When the currency text
            // equals currency_rs_text, the symbol replaces it, e.g. symbol + " " + "150.00".
            if(!"NA".equals(availableBalance)) {
                if(this.getString(R.string.currency_rs_text).equals(UserSession.getCurrencyText())) {
                    abalTextView.setText(getString(R.string.currency_rs_symbol) + " " + availableBalance);
                } else {
                    abalTextView.setText(currencyText + " " + availableBalance);
                }
                if(updateListener != null ){
                    updateListener.onComplete();
                }
            } else {
                abalTextView.setText(availableBalance);
            }
        } else {
            // A missing currency or balance shows "..." as a placeholder.
            abalTextView.setText("...");
        }
    }

    /* ********
     * Refresh account balance
     ********* */
    public final void refreshData() {
        // Check if history cache is fresh
        boolean removeFlag = false;
        // Only a fresh history cache triggers a network fetch; otherwise the cached balance is
        // rendered again.
        if( UserSession.isHistoryCacheFresh() ) {
            removeFlag = true;
            final Activity activity = BalanceFragmentV2.this.getActivity();

            // With no activity attached, nothing is fetched and the fresh flag stays set, because
            // this return skips the reset at the end.
            if(null == activity) {
                return;
            }
            Observable<Boolean> o = Observable.create(new Observable.OnSubscribe<Boolean>() {
                @Override
                public void call(Subscriber<? super Boolean> subscriber) {
                    try {
                        // Its return value is unused; onNext re-reads the balance from UserSession
                        // through updateBalanceText.
                        WibmoApi.fetchAccountBalance(activity);

                        subscriber.onNext(new Boolean(true));
                    }
                    // Any errors, we pass them on
                    catch (Throwable tr) {
                        subscriber.onError(tr);
                        return;
                    } finally {
                        // Inform observer of completion
                        subscriber.onCompleted();
                    }
                }
            });

            // Show the wait screen
            setWaitVisible(true);
            // Work runs on io and results arrive on the main thread, so setWaitVisible and
            // updateBalanceText touch views on the UI thread.
            Subscription subs = o.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {

                @Override
                public final void onCompleted() {
                }

                @Override
                public final void onError(Throwable e) {
                    // Hide the wait screen
                    setWaitVisible(false);

                    UiUtils.handleError(activity, e, true, false);
                }

                @Override
                public final void onNext(Boolean result) {
                    // Hide the wait screen
                    setWaitVisible(false);
                    // Update sub-views using the refreshed account balance and other information
                    updateBalanceText();
                }
            });
            subscriptions.add(subs);
        } else {
            updateBalanceText();
        }
        // The flag is cleared right after subscribing, not when the fetch ends, so a second call
        // made before it completes renders cached values instead of fetching again.
        if( removeFlag ) {
            UserSession.setHistoryCacheFresh(false);
        }
    }

    public final void setWaitVisible(boolean visible) {
        Activity activity = getActivity();
        // An activity that implements WaitView shows its own wait indicator; any other activity
        // only has its orientation locked while waiting and reset afterwards.
        WaitView wv = (activity instanceof WaitView) ? ((WaitView)activity) : null;

        if(visible) {
            if(null != wv) {
                wv.startWait();
            } else { // Lock the orientation
                UiUtils.lockOrientation(activity);
            }
        } else {
            if(null != wv) {
                wv.stopWait();
            } else { // Reset the orientation
                UiUtils.resetOrientation(activity);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancels a pending timer or fetch so its callbacks do not reach views or the activity
        // after destruction.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
