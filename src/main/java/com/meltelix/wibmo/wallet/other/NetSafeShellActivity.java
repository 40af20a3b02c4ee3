/*
 * Shell screen that posts the activity's postData to a single sign-on redirection URL inside its
 * WebView. postInWebView fetches the URL through NetSafeSso on the RxJava io scheduler and handles
 * the result on the main thread. If the fetch fails, it falls back to a URL from string resources.
 * onDestroy cancels pending work and logs off on a background thread.
 */
package com.meltelix.wibmo.wallet.other;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.shell.GenericIAPShellActivity;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class NetSafeShellActivity extends GenericIAPShellActivity {
  /**
   * Holds the fetch subscription so onDestroy can cancel it and keep callbacks from reaching a
   * destroyed activity.
   */
  private CompositeSubscription subscriptions = new CompositeSubscription();

  public NetSafeShellActivity() {
  }

  @Override
  public void postInWebView() {
    this.supportZoom = false;
    this.builtInZoomControls = false;
    Observable postInWebViewObs = Observable.create(new Observable.OnSubscribe<String>() {
      @Override
      public final void call(Subscriber<? super String> subscriber) {
        try {
          String e = NetSafeSso.fetchRedirectionUrl(NetSafeShellActivity.this.getApplicationContext());
          subscriber.onNext(e);
        } catch (Throwable e) {
          subscriber.onError(e);
        } finally {
          subscriber.onCompleted();
        }

      }
    });
    this.showWait(true);
    // The wait indicator shown just before this is hidden again in both onNext and onError.
    Subscription sub = postInWebViewObs.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Observer<Object>() {
          @Override
          public final void onCompleted() {
          }

          @Override
          public final void onError(Throwable e) {
            NetSafeShellActivity.this.showWait(false);
            UiUtils.handleError(NetSafeShellActivity.this, e, true);
            // On failure the error is shown, and the same postData is still posted, this time to
            // the link resource.
            String redirectionUrl = NetSafeShellActivity.this.getString(R.string.vcard_external_link);
            NetSafeShellActivity.this.webView
                .postUrl(redirectionUrl, NetSafeShellActivity.this.postData.toString().getBytes());
          }

          @Override
          public final void onNext(Object t) {
            String redirectionUrl = (String) t;
            NetSafeShellActivity.this.showWait(false);
            NetSafeShellActivity.this.webView
                .postUrl(redirectionUrl, NetSafeShellActivity.this.postData.toString().getBytes());
          }
        });
    this.subscriptions.add(sub);
  }

  @Override
  public void onDestroy() {
    this.subscriptions.unsubscribe();
    // logOff sends a network request, so it runs on its own thread instead of the main thread that
    // calls onDestroy.
    Thread t = new Thread() {
      @Override
      public final void run() {
        NetSafeShellActivity.this.getApplicationContext();
        NetSafeSso.logOff();
      }
    };
    t.start();
    super.onDestroy();
  }
}
