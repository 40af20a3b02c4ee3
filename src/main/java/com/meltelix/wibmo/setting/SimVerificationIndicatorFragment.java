/*
 * Shows whether the number of the device's current SIM is verified and offers a button to verify
 * it. loadSimStatus fetches the access-string mobile list on an io thread and marks simVerified
 * when an entry matches the current trusted phone. It stores the other verified numbers in
 * UserSession. The main-thread observer then sets the status text and button visibility from that
 * result and the detected SIM id. The host activity must implement WaitView, and it shares the
 * static verified flag with this fragment.
 */
package com.meltelix.wibmo.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.mobile.AccessStringService2;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class SimVerificationIndicatorFragment extends Fragment {
    private String TAG = "SimVerificationIndicatorFragment";

    @BindView(R.id.device_verification_text)
    TextView verificationText;
    @BindView(R.id.device_verification_disc)
    TextView verificationDiscText;
    @BindView(R.id.verify_button)
    Button verifyButton;

    /**
     * Cached from getActivity in onCreateView and reused by the click listener and the observer.
     */
    private Activity activity;
    private WaitView host;
    /**
     * Written on the io thread inside loadSimStatus and read in onNext on the main thread
     * afterwards.
     */
    private boolean simVerified;
    private List<QCOMobileData> mobileDataList;

    private QCOMobileData[] mobileDataArray = null;
    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Static, so its value outlives any single fragment instance; it drives the disclaimer's
     * visibility, is set by the host activity on a successful verify, and is cleared once a load
     * shows the SIM as verified.
     */
    public static boolean verified = false;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_sim_verification_indicator, container, false);
        ButterKnife.bind(this, view);
        activity = getActivity();
        // The cast throws ClassCastException if the host activity does not implement WaitView.
        host = (WaitView) activity;
        UiUtils.styleButton(activity, verifyButton);
        verifyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // This number list is filled by loadSimStatus. While it is null or empty, a tap
                // reloads the status and shows a wait toast instead of opening the verify screen.
                // Code 104 is the one SimVerificationIndicatorActivity checks in its
                // onActivityResult.
                List<String> usersMobile = UserSession.getUsersMobile();
                if (usersMobile == null || usersMobile.isEmpty()) {
                    loadSimStatus();
                    UiUtils.showLongToast(activity, getString(R.string.label_processing_wait));
                } else {
                    Intent intent = new Intent(activity, VerifySimActivity.class);
                    // Started from the activity, not the fragment, so the result arrives in the
                    // host activity's onActivityResult.
                    activity.startActivityForResult(intent, 104);
                }
            }
        });
        if (verified) {
            verificationDiscText.setVisibility(View.VISIBLE);
        } else {
            verificationDiscText.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * The first load runs here, once the host activity exists, because loadSimStatus uses
     * getActivity and host.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.loadSimStatus();
    }

    /**
     * May be called again from the button and from the host activity; each call adds another
     * subscription to the same composite.
     */
    final void loadSimStatus() {
        Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                try {
                    mobileDataList = AccessStringService2.fetchAccessStrings(getActivity());
                    // Reset before each scan so that a reload cannot keep a stale true.
                    simVerified = false;
                    if (mobileDataList != null) {
                        // Collects only the other numbers whose entries are marked verified; the
                        // entry matching the trusted phone is left out. Example: entries 111
                        // (trusted), 222 verified and 333 unverified give simVerified true and a
                        // list holding just 222.
                        ArrayList<String> userMobileList = new ArrayList<>(mobileDataList.size());
                        for (int i = 0; i < mobileDataList.size(); i++) {
                            if (mobileDataList.get(i).mobileNumber.equals(UserSession.getCurrentTrustedPhone())) {
                                simVerified = true;
                            } else {
                                if (mobileDataList.get(i).verified) {
                                    userMobileList.add(mobileDataList.get(i).mobileNumber);
                                }
                            }
                        }
                        // Skipped when the fetch returns null, so the earlier UserSession list
                        // stays; onNext still fires, with simVerified false.
                        UserSession.setUsersMobile(userMobileList);
                    }
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable throwable) {
                    // error path
                    StringBuilder sb = new StringBuilder();
                    sb.append("Error: ").append(throwable);
                    subscriber.onError(throwable);
                } finally {
                    subscriber.onCompleted();
                }
            }
        }
        );

        this.host.showWait(true);
        Subscription subscription = observable.subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).subscribe
                (
                        new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(final Throwable e) {
                                host.showWait(false);
                                UiUtils.handleError(SimVerificationIndicatorFragment.this.activity, e, true);
                            }

                            @Override
                            public void onNext(final Boolean isLoadingComplete) {
                                host.showWait(false);
                                DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(activity);
                                String simId = deviceInfo.getSimId(activity, false);
                                // A missing SIM takes priority over the verification result and
                                // hides the button.
                                if (simId == null) {
                                    verificationText.setText(R.string.label_no_sim_detected);
                                    verifyButton.setVisibility(View.GONE);

                                } else {
                                    if (simVerified) {
                                        verificationText.setText(R.string.label_sim_is_verified);
                                        verifyButton.setVisibility(View.GONE);
                                        // Clearing the shared flag means the next onCreateView
                                        // hides the disclaimer text.
                                        verified = false;
                                    } else {
                                        verificationText.setText(R.string.label_sim_not_verified);
                                        verifyButton.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                        }
                );
        this.subscriptions.add(subscription);
    }

    @Override
    public void onDestroy() {
        // Unsubscribing stops pending loads from calling back into views after the fragment is
        // destroyed.
        if (this.subscriptions != null) {
            this.subscriptions.unsubscribe();
        }

        super.onDestroy();
    }
}
