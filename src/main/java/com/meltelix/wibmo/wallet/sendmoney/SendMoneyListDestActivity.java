/*
 * Shows a grid of send-money destinations and opens the matching screen when one is tapped.
 * loadDestinations runs the DFGroupType update on an IO thread and handles the outcome on the main
 * thread. The first successful load with data builds the adapter and the click listener. The
 * static refreshing flag is set in onStart and cleared in onNext or onError, so a new onStart only
 * starts a load when none is under way. onActivityResult passes request 101 back up and finishes;
 * any other result is read as a scan, and its content is opened as a URL.
 */
package com.meltelix.wibmo.wallet.sendmoney;

import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinTopLevelActivity;
import com.meltelix.wibmo.core.android.handler.UrlTask;
import com.meltelix.wibmo.core.android.scan.ScanReader;
import com.meltelix.wibmo.core.android.scan.ScanResult;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.ShowLanmeTraActivity;

import java.util.logging.Level;
import java.util.logging.Logger;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class SendMoneyListDestActivity extends WibmoLoggedinTopLevelActivity {

    private static final Logger LOGGER = Logger.getLogger(SendMoneyListDestActivity.class.getName());

    private GridView gridView = null;
    /**
     * Read on the IO thread to choose between a forced and a conditional update. The click handler
     * sets it to true when an item is missing or has no id, and nothing here sets it back, so
     * every later load in this instance is forced.
     */
    boolean forceUpdate;
    /**
     * Static, so it is shared by every instance. It is set in onStart and cleared in onNext or onError. While
     * it is true, onStart in any instance skips loading.
     */
    private static volatile boolean refreshing = false;
    /**
     * Built only once, in the first onNext that finds DFGroupType non-empty; later loads reuse it.
     */
    private GroupTypeAdapter adapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        useDialogForWait = true;
        setContentView(R.layout.activity_wallet_send_money_dest_list);

        doOnCreatePostChecks();
        initCustomActionBar(true, false);

        gridView = (GridView) findViewById(R.id.moneyDistGridview);

        doHouseKeeping();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        boolean result = CoreHelper.handleMenuItem(item, this);
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A second instance started while a load is running finds the flag set and shows whatever
        // its grid already has.
        LOGGER.finer("In refresh: " + refreshing);
        if (!refreshing) {
            refreshing = true;
            loadDestinations();
        }
    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

        // 101 is the request code the fragment uses when it starts the QR merchant screen from its
        // host activity. That screen's result code is passed up unchanged, and this screen closes.
        if (requestCode == 101) {

            setResult(resultCode);
            finish();

        } else {

            // A null result or null content counts as a cancelled scan and only shows a toast.
            final ScanResult scanResult = ScanReader.getScanResult(requestCode, resultCode, intent);
            if (scanResult == null || scanResult.content == null) {
                UiUtils.showLongToast(this, getString(R.string.label_scan_cancelled));
            } else {
                if (LOGGER.isLoggable(Level.FINER)) {
                    LOGGER.finer("scanResult: " + scanResult.content);
                    LOGGER.finer("FormatName: " + scanResult.formatName);
                }

                UrlTask urlTask = new UrlTask(this);
                urlTask.loadUrl(scanResult.content);
            }
        }
    }

    /**
     * Shows the wait dialog, updates the destination cache off the main thread, then fills the
     * grid on the main thread. If there is no data yet, the grid stays without an adapter and the
     * next onStart tries again.
     */
    final void loadDestinations() {
        Observable<Boolean> o = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    if (forceUpdate) {
                        DFGroupType.updateForce(SendMoneyListDestActivity.this);
                    } else {
                        DFGroupType.updateIfRequired(SendMoneyListDestActivity.this);
                    }
                    // The value is a plain signal; onNext ignores it and reads DFGroupType
                    // directly.
                    subscriber.onNext(new Boolean(true));
                } catch (Throwable t) {
                    LOGGER.severe("Error: " + t);
                    subscriber.onError(t);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        final Activity activity = this;
        showWait(true);
        Subscription subs = o
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    // Left empty because onNext and onError already hide the wait dialog and clear
                    // refreshing.
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        // Cleared before the error is shown, so a later onStart can retry the
                        // load.
                        refreshing = false;
                        UiUtils.handleError(activity, e, true);
                    }

                    @Override
                    public void onNext(Boolean value) {
                        showWait(false);

                        LOGGER.finer("fdListAdapter: " + adapter);
                        // With an empty cache nothing is bound, and the grid keeps whatever
                        // adapter it had.
                        if ((adapter == null) && (!DFGroupType.isEmpty())) {
                            adapter = new GroupTypeAdapter(SendMoneyListDestActivity.this, R.layout
                                    .activity_wallet_send_money_dest_grid, DFGroupType.getArray());
                            // The listener is attached only the first time an adapter is set on
                            // this grid, which keeps handlers from stacking up.
                            if (gridView.getAdapter() == null) {
                                gridView.setAdapter(adapter);
                                OnItemClickListener listener = new OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                                            long id) {
                                        DFGroupType item = (DFGroupType) gridView.getItemAtPosition(position);
                                        LOGGER.finer("Go: " + (item == null ? null : item.getName()));
                                        // A null item at the tapped position means the cache no
                                        // longer matches the grid, so a forced reload is started
                                        // instead of opening a screen.
                                        if (item == null) {
                                            LOGGER.finer("item was null :( " + SFGroupType.getValues());
                                            forceUpdate = true;
                                            loadDestinations();
                                        } else {
                                            LOGGER.finer("Got : " + item.getName());
                                            LOGGER.finer("Got : " + item.getId());
                                            if (item.getId() != null) {
                                                // An id of "qrcode" opens ShowLanmeTraActivity and
                                                // the name "Email" opens the email list. Any other
                                                // item with an id opens the mobile list.
                                                if (item.getId().equals("qrcode")) {
                                                    startActivity(new Intent(SendMoneyListDestActivity.this, ShowLanmeTraActivity.class));
                                                } else if ("Email".equals(item.getName())) {
                                                    UiUtils.openSendMoneyList(SendMoneyListDestActivity.this.activity, item, "email");
                                                } else {
                                                    UiUtils.openSendMoneyList(SendMoneyListDestActivity.this.activity, item, "mobile");
                                                }
                                            } else {
                                                // An item without an id cannot be routed, so the
                                                // cache is reloaded by force.
                                                forceUpdate = true;
                                                loadDestinations();
                                            }
                                        }

                                    }
                                };

                                gridView.setOnItemClickListener(listener);
                            }
                        }

                        // Cleared only after the grid is set up, so an onStart in the meantime
                        // does not start a second load.
                        refreshing = false;
                    }
                });

        // Kept with the activity's other subscriptions in the inherited compositeSubscription.
        compositeSubscription.add(subs);
    }
}
