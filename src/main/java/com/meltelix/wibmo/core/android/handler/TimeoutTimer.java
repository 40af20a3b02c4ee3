/*
 * Screen timeout timer. start records the start time and subscribes to a one-minute interval that
 * fires first at once, with ticks delivered on the main thread. Each tick measures elapsed
 * wall-clock seconds since startTime. It shows a warning toast once when warnSeconds is reached.
 * At timeoutSeconds it unsubscribes and runs onTimeout. onTimeout must be set before start, and
 * each start resets the clock and the warning.
 */
package com.meltelix.wibmo.core.android.handler;


import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.main.MyApplication;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Observer;
import rx.Subscription;

public final class TimeoutTimer {
    WaitView host;
    private Tracker tracker = null;
    long startTime;
    boolean warned;
    /**
     * With ticks at about 0, 60, 120, 180 and 240 seconds, the default warning comes on the fourth
     * tick and the timeout on the fifth.
     */
    int timeoutSeconds = 240;
    int warnSeconds = 180;
    String warningMessage = "This screen will timeout in 1m";
    public Runnable onTimeout;
    Subscription subscription = null;

    public TimeoutTimer(WaitView host) {
        this.host = host;
        this.tracker = ((MyApplication) host.getActivity().getApplication()).getTracker();
    }

    public final Subscription start() {
        startTime = System.currentTimeMillis();
        warned = false;
        // startTime and warned are already reset when this check throws.
        if (onTimeout == null) {
            throw new IllegalArgumentException("action cant not be null!");
        }
        subscription = Observable.interval(0L, 1L, TimeUnit.MINUTES, rx.schedulers.Schedulers.computation()).onBackpressureBuffer().subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public final void onNext(Object val) {
                Long result = (Long) val;
                StringBuilder sb = new StringBuilder("Number: ");
                sb.append(result);
                // Elapsed time comes from the clock, not the tick count; for example, 185000 ms
                // gives 185 seconds, which reaches the 180 second warning.
                long secondsElapsed = (System.currentTimeMillis() - startTime) / 1000;
                if (!warned && secondsElapsed >= warnSeconds) {
                    warned = true;
                    UiUtils.showLongToast(host.getActivity(), warningMessage);
                }
                if (secondsElapsed >= timeoutSeconds) {
                    // Unsubscribing first stops further ticks, so onTimeout runs only once per
                    // start.
                    subscription.unsubscribe();
                    onTimeout.run();
                }
            }

            @Override
            public final void onCompleted() {
            }

            @Override
            public final void onError(Throwable e) {
                UiUtils.handleError(host.getActivity(), e);
            }
        });
        return subscription;
    }
}
