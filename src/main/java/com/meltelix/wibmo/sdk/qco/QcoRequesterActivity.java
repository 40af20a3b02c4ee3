/*
 * Shows the request's transaction link as a QR code and offers the same link over LanmeTra, either
 * when the image is tapped or when a LanmeTra peer sends "SendQRCode". At the end of onCreate,
 * checkQCOStatus subscribes to checkQCOStatusReq, which registers the event and then polls on an
 * io thread, with results delivered on the main thread. A received status ends the activity with
 * RESULT_OK and a QcoMerchantRes extra. The abort button, the close menu item and the home button
 * instead return RESULT_CANCELED with "user_abort". The volatile abort flag is the only state the
 * UI thread shares with the polling thread.
 */
package com.meltelix.wibmo.sdk.qco;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.qco.pojo.QcoMerchantReq;
import com.meltelix.wibmo.sdk.qco.pojo.QcoMerchantRes;
import com.lanmetra.sdk.LanmeTra;

import java.io.IOException;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

/**
 * Shows the transaction link as a QR code and offers it over LanmeTra. It polls the server in the
 * background until the request is marked received or aborted, then returns the outcome to the
 * calling activity.
 */
public class QcoRequesterActivity extends AppCompatActivity {


    private static final String TAG = "QcoRequesterActivity";

    /**
     * Read from the launching intent's "QcoMerchantReq" extra; it supplies the transaction link,
     * the register link and the polling link, and stays null when the extra is absent.
     */
    private QcoMerchantReq qcoMerchantReq;

    /**
     * Transaction link, encoded into the QR image and sent as bytes over LanmeTra.
     */
    private String qrData;


    private String qrTitle;

    private String qrMsg;
    private View view = null;
    private Context context = null;

    /**
     * Null until initLanmeTra constructs it, and null again after shutdownLanmeTra; every LanmeTra
     * call checks it first.
     */
    private LanmeTra mLanmeTra = null;
    private boolean lanmeTraEnabled = true;

    /**
     * Holds each polling subscription so that onDestroy can cancel all of them in one call.
     */
    private rx.subscriptions.CompositeSubscription compositeSubscription = new rx.subscriptions.CompositeSubscription();
    private boolean showError = false;
    /**
     * Written by setAbort on the main thread and read by the polling loop on an io thread;
     * volatile makes the write visible to that loop.
     */
    private volatile boolean abort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        if (lanmeTraEnabled)
            initLanmeTra(this);

        // Get the bundle
        Bundle bundle = getIntent().getExtras();
        // With no extras or no request, qrData and qrMsg stay null, and the polling thread's first
        // access to the request throws inside its try, so the failure reaches onError.
        if (bundle != null) {
            qcoMerchantReq = (QcoMerchantReq) bundle.getSerializable("QcoMerchantReq");
            if (qcoMerchantReq != null) {
                qrData = qcoMerchantReq.getTransactionLink();
                qrTitle = "Wibmo eBill";
                qrMsg = "Wibmo eBill";


            }
        }

        // Captured as a final local so the anonymous listeners can pass the activity on, since
        // inside them this refers to the listener.
        final QcoRequesterActivity activity = this;
        view = getLayoutInflater().inflate(R.layout.activity_qco_requester, null, false);
        view.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
        setContentView(view);

        TextView message = (TextView) findViewById(R.id.text);
        message.setText(qrMsg);

        Bitmap qrCode = UiUtils.generateQrCode(this, qrData);


        ImageView imageView = (ImageView) findViewById(R.id.image);
        imageView.setImageBitmap(qrCode);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendQRCode(activity);
            }
        });

        Button button = (Button) findViewById(R.id.abort_button);
        UiUtils.styleButton(this, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendAbort();
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Start polling for the QCO status
        checkQCOStatus(qcoMerchantReq, this);

    }

    private void setAbort(boolean abort) {
        this.abort = abort;
    }

    /**
     * abort is set before finish, so a poll loop still running stops at its next abort check
     * instead of polling on after the activity is gone.
     */
    private void sendAbort() {
        // User decides to abort, so set the abort and close this activity
        setAbort(true);
        Intent intent = new Intent();
        intent.putExtra("activity_status", "user_abort");
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

    /**
     * The app id string resource must parse as an int, and parseInt failures are not caught here.
     * The listener decodes each received payload and answers only an exact "SendQRCode" by sending
     * the link.
     */
    public void initLanmeTra(Activity activity) {
        try {
            mLanmeTra = new LanmeTra(this, Integer.parseInt(getString(R.string.lanmetra_appid)), getString
                    (R.string.lanmetra_appkey));
            mLanmeTra.startListening();
            mLanmeTra.setLanmeTraListener(new LanmeTra.LanmeTraListener() {
                @Override
                public void OnReceiveData(byte[] data) {
                    if ("SendQRCode".equals(LanmeTra.bytesToString(data))) {
                        sendQRCode(activity);
                    }
                }

                public void OnReceiveError(int errorCode, String message) {
                }
            });
        } catch (LanmeTra.NBException e) {
            // If the constructor threw, mLanmeTra stays null and every later LanmeTra call is
            // skipped.
            StringBuilder builder = new StringBuilder().append("Error: ");
            builder.append(e);
        }

    }

    public void shutdownLanmeTra() {
        // Requires mLanmeTra to be non-null. Clearing it makes the null checks in the lifecycle
        // callbacks and sendQRCode skip LanmeTra afterwards.
        mLanmeTra.onDestroy();
        mLanmeTra = null;
    }

    private void sendQRCode(Activity activity) {
        if (lanmeTraEnabled && mLanmeTra != null) {
            mLanmeTra.send(LanmeTra.stringToBytes(qrData));
            // Below HONEYCOMB, LanmeTra is shut down after one send and a new status check is
            // started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                shutdownLanmeTra();
                checkQCOStatus(qcoMerchantReq, activity);
            }
        }
    }

    /**
     * This callback and the two below forward the activity lifecycle to LanmeTra, but only while
     * an instance exists.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        super.onPause();
        if (lanmeTraEnabled) {
            if (mLanmeTra != null)
                mLanmeTra.onPause();

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing only stops results from reaching the observer; the abort flag is what ends
        // the blocking loop on the io thread, which never checks the subscription.
        setAbort(true);
        compositeSubscription.unsubscribe();

        if (lanmeTraEnabled) {
            if (mLanmeTra != null)
                mLanmeTra.onDestroy();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (lanmeTraEnabled) {
            if (mLanmeTra != null)
                mLanmeTra.onResume();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.close_menu, menu);

        getSupportActionBar().setTitle(getString(R.string.title_qco_requester));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean performed;
        // Home and the close item both take the abort path, so both leave with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            sendAbort();
            performed = true;
        } else if (item.getItemId() == R.id.menu_close) {
            sendAbort();
            performed = true;
        } else {
            performed = false;
        }

        return performed;
    }

    private void checkQCOStatus(QcoMerchantReq qcoMerchantReq, final Activity activity) {
        // Orientation stays locked while the poll runs and is reset in both onError and onNext.
        UiUtils.lockOrientation(activity);

        // subscribeOn(io) keeps the blocking HTTP calls and Thread.sleep off the main thread, and
        // observeOn(mainThread) runs setResult and finish on the UI thread.
        Subscription subscription = checkQCOStatusReq(qcoMerchantReq)
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<QcoMerchantReq>() {
                    @Override
                    public void onCompleted() {
                        // no-op
                    }

                    @Override
                    public void onError(Throwable e) {
                        UiUtils.resetOrientation(activity);
                        UiUtils.handleError(activity, e, true);
                    }

                    @Override
                    public void onNext(QcoMerchantReq qcoMerchantRes) {
                        try {
                            if (activity != null) {
                                UiUtils.resetOrientation(activity);
                                // A null result is treated like a user abort and returns
                                // RESULT_CANCELED with "user_abort".
                                if (qcoMerchantRes == null) {
                                    sendAbort();
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("activity_status", "ok");
                                    intent.putExtra("QcoMerchantRes", qcoMerchantRes);
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                }
                            }
                        } finally {
                            // no-op
                        }
                    }

                });
        compositeSubscription.add(subscription);
    }


    /**
     * Does its work inside call, so nothing happens until checkQCOStatus subscribes, and each
     * subscription registers and polls again from the start.
     */
    private Observable<QcoMerchantReq> checkQCOStatusReq(final QcoMerchantReq qcoMerchantReq) {

        return Observable.create(new Observable.OnSubscribe<QcoMerchantReq>() {
            @Override
            public void call(Subscriber<? super QcoMerchantReq> subscriber) {
                try {
                    String response;
                    Map<String, String> pollStatus;
                    boolean registered;

                    StringBuilder builder = new StringBuilder().append("in backgound: ").append(qcoMerchantReq.getRegisterEventLink());

                    // Register the event, retrying once if the first attempt is not successful
                    response = ServiceApiClient.postRequest(qcoMerchantReq.getRegisterEventLink(), "".getBytes("utf-8"), false);
                    // Registration is tried at most twice: a first response without "SUCCESS"
                    // status triggers one more POST, and if that also fails an IOException goes to
                    // onError.
                    registered = SdkUtil.decodeInitPrePollRequest(response);
                    if ((registered) || (!registered && SdkUtil.decodeInitPrePollRequest(ServiceApiClient.postRequest(qcoMerchantReq.getRegisterEventLink(), "".getBytes("utf-8"), false)))) {
                        // Each pass posts to the polling link. A "RECIEVED" status emits the
                        // result and returns; otherwise abort is checked before sleeping, so an
                        // abort can wait for up to one sleep plus one more request.
                        while (true) {
                            response = ServiceApiClient.postRequest(qcoMerchantReq.getEventStatusPollingLink(), "".getBytes("utf-8"), false);
                            pollStatus = SdkUtil.decodePollStatusRequest(response);
                            if ("RECIEVED".equals(pollStatus.get("status"))) {
                                QcoMerchantRes qcoMerchantRes = new QcoMerchantRes();
                                qcoMerchantRes.setDataReqStatus(pollStatus.get("status"));
                                qcoMerchantRes.setDataReqStatusDesc(pollStatus.get("statusDesc"));
                                qcoMerchantRes.setDataShareTxnID(pollStatus.get("dssTxnId"));
                                qcoMerchantRes.setDataUserStatusCode(pollStatus.get("dataUserStatusCode"));
                                qcoMerchantRes.setDataPickUpCode(pollStatus.get("pickUpCode"));
                                subscriber.onNext(qcoMerchantRes);
                                return;
                            }
                            if (abort) {
                                subscriber.onError(null);
                                return;
                            } else {
                                // retrySec is in seconds; for "5" the thread sleeps 5 * 1000 =
                                // 5000 ms. A missing retrySec makes parseInt throw, and that error
                                // is reported through onError.
                                Thread.sleep(Integer.parseInt(pollStatus.get("retrySec")) * 1000);
                            }

                        }
                    } else {

                            throw new IOException("Could not init server comminication!");

                    }

                } catch (Exception e) {

                        StringBuilder builder = new StringBuilder().append("Error: ");
                        builder.append(e);
                        subscriber.onError(e);

                } finally {
                    // onCompleted runs after every path, including after onNext and onError.
                    subscriber.onCompleted();
                }


            }

        });

    }
}
