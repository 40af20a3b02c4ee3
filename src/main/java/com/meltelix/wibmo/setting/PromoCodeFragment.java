/*
 * Takes a promo code typed by the user, checks it locally, and sends it to a promo engine reserve
 * call on a background thread. applyCode normalizes the text and rejects short codes or codes with
 * spaces with a toast. It then builds a request with service id "NonTxn" and runs
 * PromoEngineApi.reservePromo inside an Rx observable. Results come back on the main thread, where
 * the host's wait display is turned off and either a success alert or error handling follows. The
 * host activity must implement WaitView, and each subscription goes into one composite that
 * onDestroy unsubscribes.
 */
package com.meltelix.wibmo.setting;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.backend.pojo.PromoEngineRequest;
import com.meltelix.wibmo.backend.pojo.PromoTransactionInfo;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PromoCodeFragment extends Fragment {

    private Context appContext;
    private View rootView;

    /**
     * Collects the reserve calls so onDestroy can cancel them together and their callbacks do not
     * touch views after the fragment is gone.
     */
    private rx.subscriptions.CompositeSubscription subscriptions = new rx.subscriptions.CompositeSubscription();

    @BindView(R.id.applyButton) Button applyButton;
    @BindView(R.id.promo_code_offer_view) TextView offerView;
    @BindView(R.id.promo_code_edit_layout) View codeEditLayout;
    @BindView(R.id.promo_code_edit) EditText promoCodeEdit;

    /**
     * Same object as activity, cast to WaitView in onCreateView.
     */
    WaitView waitDisplay;
    Activity activity;

    static String TAG = "PromoCodeFragment";

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Without this, onCreateOptionsMenu is not called and the close item never appears.
        setHasOptionsMenu(true);

        activity = getActivity();
        // Throws ClassCastException if the host activity does not implement WaitView.
        waitDisplay = (WaitView)activity;
        appContext = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_promo_code, container, false);
        // Binding right after inflating makes the @BindView fields point at this layout's views
        // before they are styled and hidden below.
        ButterKnife.bind(this, rootView);

        UiUtils.styleButton(activity, applyButton);
        // The offer text starts hidden, and nothing in this class makes it visible again.
        offerView.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels pending reserve calls so their observers do not run against a destroyed
        // fragment.
        if (subscriptions != null)
            subscriptions.unsubscribe();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.close_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        new StringBuilder("item: ").append(item.getItemId());
        boolean handled;
        // The close item finishes the host activity; any other item goes to the base fragment
        // handling.
        if (item.getItemId() == R.id.menu_close) {
            getActivity().finish();
            handled = true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @OnClick(R.id.promo_code_offer_view)
    public void offerDetails() {
    }

    @OnClick(R.id.applyButton)
    public void applyCode() {
        // Example: "  Summer 20 " becomes "summer 20", is written back to the field, and then
        // fails the space check.
        final String code = promoCodeEdit.getText().toString().trim().toLowerCase();
        promoCodeEdit.setText(code);
        // Length is measured after trimming, so "  ab  " counts as 2 and is rejected.
        if (code.length() < 4) {
            UiUtils.showErrorToast(activity, getString(R.string.error_bad_promo_code_length));
            return;
        }
        // After the trim only inner spaces can remain, so a code such as "ab cd" is rejected here.
        if (code.indexOf(" ") != -1) {
            UiUtils.showErrorToast(activity, getString(R.string.error_bad_promo_code_space));
            return;
        }

        final PromoEngineRequest request = new PromoEngineRequest();
        request.setPromoCode(code);
        final PromoTransactionInfo info = new PromoTransactionInfo();
        // The transaction info carries the fixed service id "NonTxn"; no other transaction fields
        // are set here.
        info.setServiceId("NonTxn");
        request.setTransactionInfo(info);
        // The work starts only on subscribe. A normal return from reservePromo emits true and
        // completes, and any Throwable goes to onError so it does not escape on the io thread.
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public final void call(Subscriber<? super Boolean> subscriber) {
                try {
                    PromoEngineApi.reservePromo(activity.getApplicationContext(), null, request);
                    subscriber.onNext(true);
                    subscriber.onCompleted();
                }
                catch (Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
        // The wait display is shown before subscribing, and both onNext and onError hide it again.
        waitDisplay.showWait(true);
        Subscription subscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        waitDisplay.showWait(false);
                        UiUtils.handleError(activity, e, false);
                    }

                    @Override
                    public void onNext(Boolean status) {
                        waitDisplay.showWait(false);
                        // The observable above only ever emits true, so a successful reserve
                        // clears the field and shows the updated alert.
                        if (status) {
                            promoCodeEdit.setText("");
                            UiUtils.showAlert(activity, getString(R.string.msg_promo_code_updated_true));
                        }
                    }

                });
        // Registering the subscription is what lets onDestroy cancel it.
        subscriptions.add(subscription);
    }
}
