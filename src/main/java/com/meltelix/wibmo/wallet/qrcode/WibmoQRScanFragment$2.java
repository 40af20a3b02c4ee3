package com.meltelix.wibmo.wallet.qrcode;

import android.net.Uri;

import com.google.zxing.Result;

import rx.Observable;
import rx.Subscriber;

/**
 * Decodes one uri and emits its Result. The Result can be null when the file cannot be opened or
 * is not a bitmap.
 */
class WibmoQRScanFragment$2
        implements Observable.OnSubscribe
{
    final WibmoQRScanFragment fragment;
    final Uri uri;

    WibmoQRScanFragment$2(WibmoQRScanFragment fragment, Uri uri)
    {
        this.fragment = fragment;
        this.uri = uri;
    }

    public final void call(Object o)
    {
        Subscriber subscriber = (Subscriber)o;
        try
        {
            Result result = fragment.decodeQrFromUri(this.uri);
            subscriber.onNext(result);
            return;
        }
        catch (Throwable e)
        {
            new StringBuilder().append("Error: ").append(e);
            // The toast must go through runOnUiThread because this code runs off the main thread.
            // The error is then passed to the subscriber.
            fragment.getActivity().runOnUiThread(new WibmoQRScanFragment$2$1(this));
            subscriber.onError(e);
            return;
        }
        finally
        {
            // Runs after both the success path and the error path.
            subscriber.onCompleted();
        }
    }
}
