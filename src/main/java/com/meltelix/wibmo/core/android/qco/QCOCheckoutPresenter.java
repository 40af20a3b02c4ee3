/*
 * Runs the QR-URL lookup for a checkout off the main thread with RxJava and, on success, opens the
 * quick-checkout screen from the host's activity. startCheckout locks the orientation and starts
 * the host's wait state before it subscribes, and onNext or onError undoes both on the main
 * thread. The parsed request is kept in checkoutReq, and finishOnSuccess decides whether the
 * host's activity is closed afterwards.
 */
package com.meltelix.wibmo.core.android.qco;

import android.app.Activity;

import com.meltelix.wibmo.core.QrUrlClient;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public final class QCOCheckoutPresenter {
	
	WaitView host;
	public boolean finishOnSuccess;		
	QCOCheckoutReq checkoutReq;
	private Subscription subscription = null;
	
	public QCOCheckoutPresenter(WaitView host) {
		this.host = host;
	}
	
	/**
	 * Returns the subscription so the caller can unsubscribe. A value is emitted only when
	 * urlAction is checkout and the parsed request is non-null. A missing urlAction leaves action
	 * null, so the equals call throws, and that, like any other failure, reaches onError.
	 */
	public final Subscription startCheckout(final String url) {
		final Activity activity = host.getActivity();
		UiUtils.lockOrientation(host.getActivity());
		host.startWait();
		
		subscription = Observable
				.create(new Observable.OnSubscribe() {
					public final void call(final Object obj) {
						final Subscriber subscriber = (Subscriber) obj;
						try {
							final Gson gson = ServiceApiClient.getGson();
							JsonObject resOBj = QrUrlClient.fetchQrUrlDetails(activity, url);
							String action = gson.fromJson(resOBj.get("urlAction"), String.class);
							if (action.equals("checkout")) {
								QCOCheckoutReq req = QCOCheckoutApi.parseCheckoutReq(resOBj);
								if (req == null) {
									throw new Exception("We had a error processing server reply!");
								}
								subscriber.onNext(req);
							} else {
								throw new WibmoException("unknown qr code.. not supported!");
							}
						} catch (Exception e) {
							subscriber.onError(e);
						} finally {
							subscriber.onCompleted();
						}
					}
				})
				.subscribeOn(rx.schedulers.Schedulers.io())
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer() {
					public final void onCompleted() {
						
					}

					public final void onError(Throwable e) {
						UiUtils.resetOrientation(host.getActivity());
						host.stopWait();
						UiUtils.handleError(host.getActivity(), e);
					}

					public final void onNext(Object element) {
						UiUtils.resetOrientation(host.getActivity());
						if (host != null) { host.stopWait(); }

						try {
							UiUtils.openQcoHome(host.getActivity(), checkoutReq = (QCOCheckoutReq) element);
						}finally {
							// This runs even when openQcoHome throws, so with finishOnSuccess set
							// the activity closes either way.
							if (finishOnSuccess) { host.getActivity().finish(); } 
						}
					}
				});
	
		return subscription;
	}	
}
