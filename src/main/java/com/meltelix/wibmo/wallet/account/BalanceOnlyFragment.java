/*
 * Shows only the wallet balance, in one of three layouts chosen by the ui_var_wallet integer
 * resource. fetchBalance either reloads the balance on an io thread when the history cache is
 * flagged fresh, or redraws straight from UserSession; both paths end in updateBalance, which
 * writes the text and notifies refreshCallback and the stored onRefreshDone runnable.
 * setWaitVisible shows progress through a WaitView host or, without one, locks the screen
 * orientation. Subscriptions share one composite that is unsubscribed in onDestroy.
 */
package com.meltelix.wibmo.wallet.account;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.subscriptions.CompositeSubscription;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.util.Callback2;
import com.meltelix.wibmo.hdfc.R;


public class BalanceOnlyFragment extends Fragment {

    /**
     * Read from the ui_var_wallet resource; only the values 2, 3 and 4 select a layout.
     */
    private int layoutVariant;
    /**
     * Stays null for any other layout variant; onCreateView then returns no view and updateBalance
     * skips drawing.
     */
    protected View contentView = null;
    /**
     * Called from updateBalance only when a real balance is drawn, not for "NA" or a missing
     * value.
     */
    public Callback2 refreshCallback;
    private Activity activity = null;
    /**
     * Stored by refreshBalanceWithCallback and kept after use, so it also runs on later redraws
     * such as the one in onResume.
     */
    private Runnable onRefreshDone;
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public void onResume() {
        super.onResume();
        updateBalance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        layoutVariant = activity.getResources().getInteger(R.integer.ui_var_wallet);

        switch (layoutVariant) {
            case 4:
                contentView = inflater.inflate(R.layout.fragment_wallet_account_balance_v2a6, container, false);
                break;
            case 3:
                contentView = inflater.inflate(R.layout.fragment_wallet_account_balance_v2a3, container, false);
                break;
            case 2:
                contentView = inflater.inflate(R.layout.fragment_wallet_account_balance_v2a4, container, false);
                break;
        }

        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Draws cached values first; fetchBalance(null) then loads from the server only if the
        // cache flag is set, with no swipe-refresh view to animate.
        updateBalance();
        fetchBalance(null);
    }

    final void updateBalance() {
        if (UserSession.getPcAccountNumber2() != null) {
            if (contentView != null) {
                TextView balanceText = (TextView)contentView.findViewById(R.id.balance_value);
                if ((UserSession.getCurrencyText() != null) && (UserSession.getAvailableBalance() != null)) {
                    if (!"NA".equals(UserSession.getAvailableBalance())) {
                        // Any balance other than the exact string "0.00" marks the session as
                        // having added cards; for example "150.00" sets it, while "0.00" leaves it
                        // unchanged.
                        if (!UserSession.getAvailableBalance().equals("0.00")) {
                            UserSession.setAddedCards(getActivity(), true);
                        }
                        if (getString(R.string.currency_rs_text).equals(UserSession.getCurrencyText())) {
                            balanceText.setText(getString(R.string.currency_rs_symbol)+" " + UserSession.getAvailableBalance());
                        } else {
                            balanceText.setText(UserSession.getCurrencyText()+" " + UserSession.getAvailableBalance());
                        }
                        if (refreshCallback != null) {
                            refreshCallback.onComplete();
                        }
                    }
                    else
                    {
                        balanceText.setText(UserSession.getAvailableBalance());
                    }
                }
                else
                {
                    balanceText.setText("...");
                }
                // Runs whenever drawing happened, including for "NA" or a missing value, unlike
                // refreshCallback.
                if(onRefreshDone!=null) {
                    onRefreshDone.run();
                }
            }
        } else {
            // Without an account number the host activity is closed instead of drawing.
            getActivity().finish();
        }
    }

    /**
     * The runnable is stored before fetchBalance runs, so the redraw that ends this refresh runs
     * it, whether a fetch is due or not.
     */
    public final void refreshBalanceWithCallback(final View view, Runnable onRefreshDone) {
        this.onRefreshDone = onRefreshDone;
        fetchBalance(view);
    }

    /**
     * view may be null; when it is a SwipeRefreshLayout its spinner is started and stopped with
     * the load. With the cache flag clear the balance is just redrawn from the session.
     */
    public final void fetchBalance(final View view) {
        if(UserSession.isHistoryCacheFresh()) {
            // Consumed before the load starts, so a second call before it ends redraws from the
            // session instead of starting another fetch.
            UserSession.setHistoryCacheFresh(false);

            final FragmentActivity activity = getActivity();
            Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>(){
                @Override
                public final void call(Subscriber<? super Boolean> observer) {
                    try {
                        WibmoApi.fetchAccountBalance(activity);
                        // The value is ignored; onNext only signals that the fetch finished
                        // without throwing.
                        observer.onNext(new Boolean(true));
                    } catch (Throwable e) {
                        observer.onError(e);
                    } finally {
                        observer.onCompleted();
                    }
                }
            });

            // Started before subscribing and undone in both onNext and onError, so the screen is
            // not left locked or spinning.
            setWaitVisible(true);
            if(view!=null && view instanceof SwipeRefreshLayout) {
                ((SwipeRefreshLayout) view).setRefreshing(true);
            }

            // The fetch runs on an io thread and the callbacks on the main thread, where views are
            // touched.
            Subscription subscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
                @Override
                public void onCompleted() {
                }

                @Override
                public void onError(Throwable e) {
                    setWaitVisible(false);
                    if(view!=null && view instanceof SwipeRefreshLayout) {
                        ((SwipeRefreshLayout) view).setRefreshing(false);
                    }
                    UiUtils.handleError(activity, e, true, false);
                }

                @Override
                public void onNext(Boolean success) {
                    setWaitVisible(false);
                    if(view!=null && view instanceof SwipeRefreshLayout) {
                        ((SwipeRefreshLayout) view).setRefreshing(false);
                    }
                    updateBalance();
                }
            });

            subscriptions.add(subscription);
        } else {
            updateBalance();
        }
    }

    /**
     * Calls are meant to be paired, true then false: a WaitView host gets startWait and stopWait,
     * otherwise the orientation is locked and later reset.
     */
    public final void setWaitVisible(boolean show) {
        FragmentActivity activity = getActivity();
        final WaitView waitView = activity instanceof WaitView ? (WaitView) activity : null;
        if (show) {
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
    public void onDestroy() {
        // Cancels a fetch still in flight so its callback does not redraw a destroyed fragment.
        subscriptions.unsubscribe();
        super.onDestroy();
    }
}
