/*
 * Final checkout screen. It takes the QCOCheckoutRes from the intent extras and submits it once on
 * an I/O thread through QCOCheckoutApi.submitCheckout while a progress dialog is shown. On success
 * it swaps in a close view whose button logs the user out, and errors go to UiUtils.handleError.
 * waitCount pairs startWait with stopWait so the dialog and orientation lock appear on the first
 * start and clear on the last stop. The subscription sits in a CompositeSubscription that
 * onDestroy cancels.
 */
package com.meltelix.wibmo.core.android.qco;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.hdfc.R;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class QCOFinalActivity extends AppCompatActivity implements WaitView {

  private ProgressDialog progressDialog;
  private QCOCheckoutRes checkoutRes = null;
  Activity activity = null;

  private CompositeSubscription subscriptions = new CompositeSubscription();
  private AtomicInteger waitCount = new AtomicInteger();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle b = getIntent().getExtras();

    // Without extras checkoutRes stays null, and that null is what gets submitted.
    if (b != null) {
      checkoutRes = (QCOCheckoutRes) b.getSerializable("QCOCheckoutRes");
    }

    LayoutInflater inflater = getLayoutInflater();
    View layout = inflater.inflate(R.layout.activity_qcofinal, null, false);

    Animation animSlideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
    layout.startAnimation(animSlideIn);
    setContentView(layout);
    activity = this;

    // Copied into a final local so the anonymous OnSubscribe can reach it from the background
    // thread.
    final QCOCheckoutRes res = this.checkoutRes;
    // Balanced by exactly one stopWait in either onNext or onError, both delivered on the main
    // thread through observeOn.
    startWait();
    Subscription sub = Observable
      .create(new Observable.OnSubscribe()
      {
        @Override
        public void call(final Object o) {
          Subscriber subscriber = (Subscriber) o;
          // onNext is emitted only when submitCheckout returns without throwing. onCompleted then
          // follows from finally in both cases, but the observer's onCompleted is empty, so onNext
          // and onError carry all the handling.
          try {
            QCOCheckoutApi.submitCheckout(QCOFinalActivity.this, res);
            subscriber.onNext(true);
          }
          catch (Exception e) {
            subscriber.onError(e);
          }
          finally {
            subscriber.onCompleted();
          }
        }
      })
      .subscribeOn(rx.schedulers.Schedulers.io())
      .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
      .subscribe(new Observer() {

        @Override
        public void onCompleted() {
        }

        @Override
        public void onError(Throwable e) {
          stopWait();
          UiUtils.handleError(activity, e, true);
        }

        @Override
        public void onNext(Object o) {
          stopWait();

          // Replaces the whole content view, so after success only the close layout remains.
          LayoutInflater inflater = getLayoutInflater();
          View layout = inflater.inflate(R.layout.view_qco_close, null, false);
          Animation animSlideIn = AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left);
          layout.startAnimation(animSlideIn);
          setContentView(layout);

          Button btnClose = (Button) layout.findViewById(R.id.fl_btnClose);
          UiUtils.styleButton(activity, btnClose);

          btnClose.setOnClickListener(new View.OnClickListener()
          {
            @Override
            public void onClick(View view) {
              UiUtils.logout(activity, true);
            }
          });
        }
      });

    if (sub != null) {
      subscriptions.add(sub);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.qcofinal, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // CoreHelper gets the first chance at the item. Only if it declines is menu_close handled here
    // by logging out at once; any other item goes to the default handling.
    boolean handled = CoreHelper.handleMenuItem(item, this);
    if (!handled) {
      int id = item.getItemId();
      if (id == R.id.menu_close) {
        UiUtils.logoutNow(this);
      }
      else {
        handled = super.onOptionsItemSelected(item);
      }
    }
    return handled;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public Activity getActivity() {
    return this;
  }

  @Override
  public void startWait() {
    // Only the 0 to 1 step shows the dialog, so nested waits share one dialog: two startWait calls
    // then one stopWait keep it up until the second stopWait.
    if (waitCount.incrementAndGet() == 1) {
      showWait(true);
    }
  }

  @Override
  public void stopWait() {
    if (waitCount.decrementAndGet() == 0) {
      showWait(false);
    }
  }

  @Override
  public void showWait(boolean flag) {
    // Orientation stays locked while the dialog is up and is reset when waiting ends, even if no
    // dialog was showing.
    if (flag) {
      UiUtils.lockOrientation(this);
      progressDialog = UiUtils.showProgressDialog(this, "", getString(R.string.label_progress_wait));
    }
    else {
      if (progressDialog != null && progressDialog.isShowing()) {
        // An IllegalArgumentException from dismiss is ignored so the field is still cleared and
        // orientation still reset.
        try {
          progressDialog.dismiss();
        }
        catch (IllegalArgumentException ie) {
        }

        progressDialog = null;
      }
      UiUtils.resetOrientation(this);
    }
  }

  @Override
  protected void onDestroy() {
    // Unsubscribing drops the pending observer, so a late result no longer reaches this destroyed
    // activity.
    if (subscriptions != null) {
      subscriptions.unsubscribe();
    }
    super.onDestroy();
  }
}
