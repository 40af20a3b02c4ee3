/*
 * Hosts a quick-checkout flow. It reads a QCOCheckoutReq from the launching intent, shows the
 * merchant and transaction summary, and pages through input fragments built by QCOPagerAdapter.
 * The activity and the adapter share one QCOCheckoutRes, and each fragment writes the user's
 * choices into it while it is shown. Submitting from the menu calls refresh() on every fragment in
 * order; the filled response goes to UiUtils.openQcoFinal only if none of them throws
 * IllegalArgumentException. The first window focus in each process plays a short sideways nudge of
 * the pager.
 */
package com.meltelix.wibmo.core.android.qco;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.hdfc.R;

/**
 * QCO home.
 */
public class QCOHomeActivity extends WibmoNonLoggedinActivity {
    private QCOCheckoutReq checkoutReq;
    private QCOCheckoutRes checkoutRes;
    private ViewPager viewPager;
    private QCOPagerAdapter pagerAdapter;
    private com.viewpagerindicator.PageIndicator indicator;
    /**
     * Static, so the nudge plays once per process, not once per activity instance, and later
     * instances skip it.
     */
    private static boolean animationPlayed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            checkoutReq = (QCOCheckoutReq) extras.getSerializable("QCOCheckoutReq");
        }

        // Nothing below can work without a request, so the activity closes at once.
        // onRestoreInstanceState runs only after onCreate, so a recreated activity also gets its
        // request from the intent extras here.
        if (checkoutReq == null) {
            finish();
            return;
        }

        doOnCreatePreChecks();

        final LayoutInflater layoutInflater = getLayoutInflater();
        setContentView(R.layout.activity_qcohome);
        final View rootView = activityContainer;
        initCustomActionBar(false, true);

        doOnCreatePostChecks();

        if (checkoutRes == null) {
            checkoutRes = new QCOCheckoutRes();
        }
        // The request's shortCode becomes the response's transactionId.
        checkoutRes.transactionId = checkoutReq.shortCode;

        pagerAdapter = new QCOPagerAdapter(getSupportFragmentManager());
        pagerAdapter.setCheckoutReq(checkoutReq);
        // Because the adapter and the activity hold the same response object, what the fragments
        // write is what submit passes on.
        pagerAdapter.checkoutRes = checkoutRes;

        viewPager = (ViewPager) findViewById(R.id.qco_viewpager);
        viewPager.setAdapter(pagerAdapter);

        // Fills pagerAdapter.fragments, the list that the submit handler walks.
        pagerAdapter.buildFragments();

        // Bind the title indicator to the adapter
        indicator = (com.viewpagerindicator.PageIndicator) findViewById(R.id.qco_indicator);
        indicator.setViewPager(viewPager);

        ((TextView) rootView.findViewById(R.id.qco_tv_txn_desc)).setText(checkoutReq.transaction.description);
        ((TextView) rootView.findViewById(R.id.qco_tv_txn_amount)).setText(checkoutReq.transaction.formattedAmount);
        ((TextView) rootView.findViewById(R.id.qco_tv_merchant_name)).setText(checkoutReq.merchant.name);

        doHouseKeeping();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the intent extra, so saving and restoring read a single name.
        outState.putSerializable("QCOCheckoutReq", checkoutReq);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        checkoutReq = (QCOCheckoutReq) savedInstanceState.getSerializable("QCOCheckoutReq");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_qcohome, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shared helper handles the item first, and only items it leaves unhandled reach
        // cancel and submit.
        boolean ret = CoreHelper.handleMenuItem(item, this);
        if (ret == false) {
            final int menuItemId = item.getItemId();
            if (menuItemId == R.id.menu_cancel) {
                finish();
            } else if (menuItemId == R.id.menu_submit) {
                try {
                    // Let every page validate and copy its input into the response
                    for (int i = 0; i < pagerAdapter.fragments.size(); i++) {
                        pagerAdapter.fragments.get(i).refresh();
                    }
                } catch (IllegalArgumentException illegalArgumentException) {
                    // The first fragment that fails stops the loop and its message is shown. The
                    // event is consumed, so later fragments are not refreshed and the final screen
                    // does not open.
                    UiUtils.showLongToast(this, illegalArgumentException.getMessage());
                    return true;
                }
                new StringBuilder().append("ShortCode: ").append(checkoutRes.transactionId);
                new StringBuilder().append("emailID: ").append(checkoutRes.status);
                new StringBuilder().append("mobileNumber: ").append(checkoutRes.message);
                new StringBuilder().append("cvv: ").append(checkoutRes.amount);
                // Reached only after every fragment's refresh() succeeded.
                UiUtils.openQcoFinal(this, checkoutRes);
            } else {
                ret = super.onOptionsItemSelected(item);
            }
        }
        return ret;
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (animationPlayed == false) {
            animationPlayed = true;
            // A background thread waits one second, then posts the scrolling to the UI thread,
            // where the ViewPager must be touched.
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        // ignored
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final int tickWeight = 20;
                            final int tickSleep = 10;
                            // Scrolls right by 0, 1, ..., 20 pixels, 210 in total over 21 steps,
                            // pausing 10 ms after each step. The second loop scrolls left by the
                            // same amounts, so the pager ends where it started.
                            for (int i = 0; i <= tickWeight; i++) {
                                viewPager.scrollBy(i, 0);
                                try {
                                    sleep(tickSleep);
                                } catch (final InterruptedException ie) {
                                    // ignored
                                }
                            }
                            for (int i = 0; i <= tickWeight; i++) {
                                viewPager.scrollBy(-1 * i, 0);
                                try {
                                    sleep(tickSleep);
                                } catch (final InterruptedException ie) {
                                    // ignored
                                }
                            }
                        }
                    });
                }
            };
            thread.start();
        }
    }
}
