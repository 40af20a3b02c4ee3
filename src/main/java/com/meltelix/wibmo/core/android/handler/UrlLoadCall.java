/*
 * Checks a data string and resolves it to a URL off the main thread, then emits the resolved
 * string. Null data, a string that is not a payment URL, or a null resolved URL each become an
 * IllegalArgumentException passed to onError. Only the non-payment case uses the localized bad-QR
 * message.
 */
package com.meltelix.wibmo.core.android.handler;

import com.meltelix.wibmo.core.EBillApi;
import com.meltelix.wibmo.core.android.BrowsableActivity;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Subscriber;

final class UrlLoadCall implements Observable.OnSubscribe {
    final UrlTask owner;
    final String data;

    UrlLoadCall(UrlTask owner, String data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public final void call(Object val) {
        Subscriber subscriber = (Subscriber) val;
        try {
            StringBuilder sb = new StringBuilder("starting: ");
            sb.append(this.data);
            if (this.data == null) {
                throw new IllegalArgumentException("data was null");
            } else if (!BrowsableActivity.isPaymentUrl(this.data)) {
                StringBuilder sb2 = new StringBuilder("bad url data: ");
                sb2.append(this.data);
                // This message is read from resources so that UiUtils.handleError receives
                // localized text.
                throw new IllegalArgumentException(this.owner.activity.getString(R.string.error_badqr_url));
            } else {
                String url = EBillApi.resolveShortUrl(this.owner.activity, this.data);
                if (url == null) {
                    throw new IllegalArgumentException("url was null");
                }
                subscriber.onNext(new String(url));
            }
        } catch (Throwable t) {
            StringBuilder sb3 = new StringBuilder("Error: ");
            sb3.append(t);
            subscriber.onError(t);
        } finally {
            // onCompleted is sent after onNext and also after onError.
            subscriber.onCompleted();
        }
    }
}
