/*
 * Lets the user apply, replace or remove a promo code for an in-app payment and returns the
 * outcome to the calling activity. The init request and response, the current code, its promo
 * transaction id and the card BIN and hash come in as intent extras. apply() checks the typed code
 * and picks either a reserve call or a cancel call to PromoEngineApi; each runs on an IO thread
 * and reports back on the main thread. A replacement cancels the old code first and only then
 * reserves the new one. While a call runs, showWait sets the wait flag, which makes apply, cancel
 * and back show a toast instead of acting. The requests and the inactivity timer all sit in one
 * CompositeSubscription that onDestroy unsubscribes.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.pojo.PromoEngineRequest;
import com.meltelix.wibmo.backend.pojo.PromoEngineResponse;
import com.meltelix.wibmo.backend.pojo.PromoTransactionInfo;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.handler.TimeoutTimer;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;
import com.meltelix.wibmo.setting.PromoEngineApi;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.PreventDoubleClick;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class InAppPromoCode extends AppCompatActivity implements WaitView {

    private static final String TAG = "InAppPromoCode";

    /**
     * Application context, used for toasts and for reading preferences; dialogs and error toasts
     * use the activity instead.
     */
    private Context context = null;
    private Activity activity = null;
    @BindView(R.id.promo_code_edit)
    EditText promoCodeEdit;
    @BindView(R.id.apply_textbutton)
    TextView applyButton;
    @BindView(R.id.cancel_textbutton)
    TextView cancelButton;
    @BindView(com.meltelix.wibmo.sdk.R.id.smoothprogressbar)
    SmoothProgressBar smoothprogressbar;

    private View view;
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private Subscription subscriptionTimer = null;
    private TimeoutTimer inactivityCancelRx;
    /**
     * Set true once a cancel call succeeds and false when one fails; cancel and back report it so
     * the caller knows the old code is gone even if the new one was never reserved.
     */
    private boolean isOldPromoCodeCancelled;
    private WPayInitRequest wPayInitRequest;
    private WPayInitResponse wPayInitResponse;
    private String cardBin;
    private String cardHash;
    /**
     * Code currently applied to the transaction, or null when there is none; apply() compares the
     * typed text against it to choose between reserve, replace and cancel.
     */
    private String promoCode;
    /**
     * Sent with a cancel request to identify the reservation; a successful reserve overwrites it.
     */
    private String promoTransactionId;

    final PreventDoubleClick pdc = new PreventDoubleClick();
    /**
     * True while a promo call is running; apply, cancel and back check it.
     */
    private boolean wait;
    /**
     * Counts overlapping startWait/stopWait calls so the wait UI follows the first start and the
     * last stop.
     */
    private AtomicInteger waitCount = new AtomicInteger();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        activity = this;

        InAppUtil.addBreadCrumb("9");

        // If extras are present, both the init request and the init response are required; without
        // either the activity closes before a layout is set.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            wPayInitRequest = (WPayInitRequest) extras.getSerializable("WPayInitRequest");
            wPayInitResponse = (WPayInitResponse) extras.getSerializable("WPayInitResponse");
            promoCode = extras.getString("promoCode");
            promoTransactionId = extras.getString("promoTransactionId");
            cardBin = extras.getString("cardBin");
            cardHash = extras.getString("cardHash");

            if (wPayInitRequest == null) {
                finish();
                return;
            }

            if (wPayInitResponse == null) {
                finish();
                return;
            }
        }
        view = getLayoutInflater().inflate(R.layout.activity_inapp_promo_code, null, false);
        view.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        setContentView(view);

        // Must follow setContentView, because binding looks up the views in the layout that was
        // just set.
        ButterKnife.bind(activity);

        // If the preference is on, taps on Apply are dropped while another window covers this one.
        applyButton.setFilterTouchesWhenObscured(AppPreferenceUtils.isPreventTapjackingEnabled(context));

        // The timer closes the activity without setting a result, so the caller gets
        // RESULT_CANCELED with no extras.
        if (inactivityCancelRx == null) {
            setupInactivityCancel();
        }
    }

    @OnClick(R.id.apply_textbutton)
    public void apply() {
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
            return;
        }

        // Trimmed and lowercased, then written back so the field shows the exact code that will be
        // sent; for example " Save10 " becomes "save10".
        String newPromoCode = promoCodeEdit.getText().toString().trim().toLowerCase();
        promoCodeEdit.setText(newPromoCode);

        // an empty field with a code already applied means: cancel the applied code
        if (newPromoCode.isEmpty() && promoCode != null) {
            // Passing null as the new code makes the cancel path finish with a cancelled-code
            // result instead of reserving again.
            doCancelAndApplyPromoCode(promoCode, null);
        } else if (newPromoCode.length() < 4) {
            UiUtils.showErrorToast(activity, getString(R.string.error_bad_promo_code_length));
            return;
        } else if (newPromoCode.indexOf(" ") != -1) {
            UiUtils.showErrorToast(activity, getString(R.string.error_bad_promo_code_space));
            return;
        } else if (promoCode != null && promoCode.equals(newPromoCode)) {
            UiUtils.showErrorToast(activity, getString(R.string.error_bad_promo_code_already_applied));
            return;
        } else if (promoCode != null && !promoCode.equals(newPromoCode)) {
            doCancelAndApplyPromoCode(promoCode, newPromoCode);
        } else {
            // Reached only when promoCode is null and the new code is valid, so a plain reserve is
            // enough.
            doApplyPromoCode(newPromoCode);
        }
    }

    @OnClick(R.id.cancel_textbutton)
    public void cancel() {
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
            return;
        }

        // Apply results use RESULT_OK; this path still reports whether a cancel call went through.
        Intent output = new Intent();
        output.putExtra("oldPromoCodeCancelled", isOldPromoCodeCancelled);
        activity.setResult(RESULT_CANCELED, output);
        finish();
    }

    private void setupInactivityCancel() {
        // The Runnable closes the activity when the timer fires; the subscription is kept so
        // stopInactivityCancel can end it.
        inactivityCancelRx = new TimeoutTimer(this);
        inactivityCancelRx.onTimeout = new Runnable() {
            @Override
            public void run() {
                finish();
            }
        };
        subscriptionTimer = inactivityCancelRx.start();

        if (subscriptionTimer != null) {
            // Adding it to the composite means onDestroy also stops the timer.
            compositeSubscription.add(subscriptionTimer);
        }
    }

    private void stopInactivityCancel() {
        // Removed from the composite before unsubscribing; nulls are skipped when start() returned
        // none.
        if (subscriptionTimer != null) {
            compositeSubscription.remove(subscriptionTimer);
            subscriptionTimer.unsubscribe();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
            return;
        }

        // Back asks for confirmation; Yes stops the timer and returns the same cancelled result as
        // the Cancel button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(com.telrovan.R.string.confirm_cancel)).setCancelable(false)
                .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                stopInactivityCancel();
                                Intent output = new Intent();
                                output.putExtra("oldPromoCodeCancelled", isOldPromoCodeCancelled);
                                activity.setResult(RESULT_CANCELED, output);
                                finish();
                            }
                        })
                .setNegativeButton(activity.getString(com.telrovan.R.string.label_no),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                if (dialog != null) {
                                    // An IllegalArgumentException from dismiss is ignored, so a No
                                    // tap never crashes the activity.
                                    try {
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException iae) {
                                    }
                                }
                            }
                        });
        Dialog dialog = builder.create();
        // If the dialog cannot be shown, the error goes to Bugsnag and the activity closes without
        // setting a result.
        try {
            dialog.show();
        } catch (Throwable e) {
            Bugsnag.notify(e);
            stopInactivityCancel();
            finish();
        }
    }

    private void doApplyPromoCode(final String newPromoCode) {

        final PromoEngineRequest request = new PromoEngineRequest();
        // Only the reserve request carries the merchant id; the cancel request names the
        // reservation by promo transaction id.
        request.setMerchantId(wPayInitRequest.getMerchantInfo().getMerId());
        request.setPromoCode(newPromoCode);

        PromoTransactionInfo pti = new PromoTransactionInfo();
        pti.setServiceId("IAP");
        // The amount string is parsed on the main thread, so a non-numeric amount throws here
        // before any wait state or request starts.
        pti.setAmount(Long.parseLong(wPayInitResponse.getTransactionInfo().getTxnAmount()));
        pti.setCurrencyCode(wPayInitResponse.getTransactionInfo().getTxnCurrency());
        pti.setBin(cardBin);
        pti.setCardHash(cardHash);
        pti.setWibmoTransactionId(wPayInitResponse.getWibmoTxnId());
        request.setTransactionInfo(pti);

        final String wibmoTxnToken = wPayInitResponse.getWibmoTxnToken();

        Observable<PromoEngineResponse> task = Observable.create(new Observable.OnSubscribe<PromoEngineResponse>() {
            @Override
            public void call(Subscriber<? super PromoEngineResponse> t) {
                try {
                    // Runs on the IO thread; promoCode changes only if reservePromo returns
                    // without throwing, so a failed reserve leaves the previous value.
                    PromoEngineResponse response = PromoEngineApi.reservePromo(activity.getApplicationContext(), wibmoTxnToken, request);
                    promoCode = newPromoCode;
                    t.onNext(response);
                    t.onCompleted();
                } catch (Throwable e) {
                    t.onError(e);
                }
            }
        });

        showWait(true);

        // Work runs on the IO scheduler and callbacks run on the main thread, where the views and
        // setResult are used.
        Subscription subscription = task
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PromoEngineResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        UiUtils.handleError(activity, e, false);
                    }

                    @Override
                    public void onNext(PromoEngineResponse promoEngineResponse) {
                        showWait(false);
                        // A null response clears the wait state but leaves the activity open with
                        // no message.
                        if (promoEngineResponse != null) {
                            UiUtils.showLongToast(activity, getString(R.string.msg_promo_code_updated_true));

                            promoTransactionId = promoEngineResponse.getPromoTransactionId();
                            Intent output = new Intent();
                            output.putExtra("promoCode", promoCode);
                            output.putExtra("promoTransactionId", promoTransactionId);
                            // Tells the caller whether the promo has to be updated when the card
                            // changes.
                            output.putExtra("updateOnCardChange", promoEngineResponse.isUpdateOnCardChange());
                            activity.setResult(Activity.RESULT_OK, output);
                            finish();
                        }
                    }
                });

        // Tracked so onDestroy unsubscribes it and no callback reaches a destroyed activity.
        compositeSubscription.add(subscription);
    }

    /**
     * Cancels the reservation held by oldPromoCode, then either reserves newPromoCode or, when
     * newPromoCode is null, finishes with a cancelled-code result.
     */
    private void doCancelAndApplyPromoCode(String oldPromoCode, final String newPromoCode) {

        final PromoEngineRequest request = new PromoEngineRequest();
        request.setPromoCode(oldPromoCode);
        request.setPromoTransactionId(promoTransactionId);
        PromoTransactionInfo pti = new PromoTransactionInfo();
        pti.setServiceId("IAP");
        pti.setAmount(Long.parseLong(wPayInitResponse.getTransactionInfo().getTxnAmount()));
        pti.setCurrencyCode(wPayInitResponse.getTransactionInfo().getTxnCurrency());
        pti.setBin(cardBin);
        pti.setCardHash(cardHash);
        pti.setWibmoTransactionId(wPayInitResponse.getWibmoTxnId());
        request.setTransactionInfo(pti);

        final String wibmoTxnToken = wPayInitResponse.getWibmoTxnToken();

        Observable<PromoEngineResponse> task = Observable.create(new Observable.OnSubscribe<PromoEngineResponse>() {
            @Override
            public void call(Subscriber<? super PromoEngineResponse> t) {
                try {
                    PromoEngineResponse response = PromoEngineApi.cancelPromo(activity.getApplicationContext(), wibmoTxnToken, request);
                    t.onNext(response);
                    t.onCompleted();
                } catch (Throwable e) {
                    t.onError(e);
                }
            }
        });

        showWait(true);

        Subscription subscription = task
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<PromoEngineResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        // On a failed cancel the old code stays in promoCode, so the next apply
                        // tries the cancel again.
                        isOldPromoCodeCancelled = false;
                        UiUtils.handleError(activity, e, false);
                    }

                    @Override
                    public void onNext(PromoEngineResponse promoEngineResponse) {
                        showWait(false);
                        isOldPromoCodeCancelled = true;
                        if (newPromoCode != null) {
                            // Cleared before reserving so that, if that reserve fails, the next
                            // apply treats the transaction as having no code and reserves directly
                            // instead of cancelling again.
                            promoCode = null;
                            doApplyPromoCode(newPromoCode);
                        } else {
                            UiUtils.showLongToast(activity, getString(R.string.msg_promo_code_cancel_true));
                            Intent output = new Intent();
                            // This result has no promoCode extra, which tells the caller that no
                            // code remains.
                            output.putExtra("promoTransactionId", promoEngineResponse.getPromoTransactionId());
                            output.putExtra("updateOnCardChange", false);
                            activity.setResult(Activity.RESULT_OK, output);
                            finish();
                        }
                    }
                });

        compositeSubscription.add(subscription);
    }

    @Override
    public void showWait(boolean v) {
        wait = v;
        if (v) {
            UiUtils.lockOrientation(this);

            smoothprogressbar.setVisibility(View.VISIBLE);
            applyButton.setText(R.string.label_progress_wait);
        } else {
            smoothprogressbar.setVisibility(View.GONE);
            UiUtils.resetOrientation(this);

            applyButton.setText(R.string.label_approve);
            // Resets the double-click guard whenever the wait ends, whether the call succeeded or
            // failed.
            pdc.reset();
        }
    }

    @Override
    public void startWait() {
        // Only the first of several overlapping starts shows the wait UI; for example start,
        // start, stop leaves the count at 1, so the wait UI stays.
        if (waitCount.incrementAndGet() == 1) {
            showWait(true);
        }
    }

    @Override
    public void stopWait() {
        // The wait UI is hidden only when the count returns to zero.
        if (waitCount.decrementAndGet() == 0) {
            showWait(false);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void onDestroy() {
        // Ends the timer and any promo call still in flight before the activity is torn down.
        compositeSubscription.unsubscribe();
        super.onDestroy();
    }
}
