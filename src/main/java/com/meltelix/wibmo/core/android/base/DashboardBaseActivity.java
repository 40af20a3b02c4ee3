/*
 * Base class for logged-in dashboard screens. On create it closes when the session has no current
 * program, then opens any URL handed in through an NFC NDEF intent or through the
 * url_action/url_passed extras. Housekeeping shows a toast when offline; when online it checks
 * Play Services, and only on the theme's own dashboard class it registers the push token for
 * trusted devices and queues cache downloads. Back is a two-press exit: the first press sets
 * exitPending for two seconds, and a second press inside that window logs out or goes to login.
 * openUrl and refreshBalanceThen each add their Subscription to the shared compositeSubscription.
 */
package com.meltelix.wibmo.core.android.base;

import android.support.v4.view.GravityCompat;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import com.meltelix.wibmo.core.QrUrlClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.handler.UrlTask;
import com.meltelix.wibmo.core.android.qco.QCOCheckoutPresenter;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.util.GcmHandler;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.wallet.account.WalletActivityV2;
import com.meltelix.wibmo.wallet.cards.ResultCallback;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public abstract class DashboardBaseActivity extends WibmoLoggedinTopLevelActivity {

    private static final String TAG = "DashboardBsAct";
    /**
     * Set by the first back press on the top activity and cleared by a delayed task two seconds
     * later; while it is true, the next back press exits instead of showing a hint.
     */
    public boolean exitPending;

    @Override
    public void doOnCreatePostChecks() {
        super.doOnCreatePostChecks();
        // The current program is looked up by the session's program id; with none, the activity
        // finishes and returns before any intent handling.
        WibmoProgram wibmoProgram = UserSession.getProgramById(UserSession.getProgramIdValue());
        if (wibmoProgram == null) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        logd(TAG, "Intent: " + getIntent());
        if (extras != null) {
            logd(TAG, "Intent extras: " + extras.keySet());
        }

        // An NFC intent is turned into the same nfc_beam/nfc_url keys in the local extras bundle,
        // so the block below opens it like a caller-passed URL. Clearing the action stops onResume
        // from opening the same URL a second time.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            logd(TAG, "NFC Beam Intent Data: " + getIntent().getData());
            extras.putString("nfc_beam", "yes");
            extras.putString("nfc_url", getIntent().getData() + "");
            getIntent().setAction(null);
        }

        // open a URL handed over by NFC beam or by the caller
        if (extras != null) {
            logd(TAG, "nfc_beam: " + extras.getString("nfc_beam"));
            // The two flags are checked independently, so extras carrying both open two URLs, the
            // NFC one first.
            if ("yes".equals(extras.getString("nfc_beam"))) {
                logd(TAG, "nfc_url: " + extras.getString("nfc_url"));
                String urlPassed = extras.getString("nfc_url");
                if (urlPassed != null) {
                    openUrl(urlPassed);
                }
            }
            logd(TAG, "url_action: " + extras.getString("url_action"));
            if ("yes".equals(extras.getString("url_action"))) {
                logd(TAG, "url_passed: " + extras.getString("url_passed"));
                String urlPassed = extras.getString("url_passed");
                if (urlPassed != null) {
                    openUrl(urlPassed);
                }
            }
        }

    }

    @Override
    public void doHouseKeeping() {
        super.doHouseKeeping();

        // When offline only the toast is shown; nothing below runs, including setting the
        // logged-into-app flag.
        if (!UiUtils.isNetworkAvailable(this)) {
            UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
        } else {
            GcmHandler.checkPlayServices(this);

            // Only the activity class that the session names for the current theme does this work;
            // other subclasses skip the token registration and the downloads.
            if (UserSession.getThemeActivityClass(this) == this.getClass()) {
                if (UserSession.isDeviceTrusted()) {
                    GcmHandler.registerFcmToken(this);
                }

                CacheService.enqueueDownload(this, "DownloadDFGroupType");
                CacheService.enqueueDownload(this, "DownloadSFGroupType");
                CacheService.enqueueDownload(this, "DownloadUserDefaultMobile");
                CacheService.enqueueDownload(this, "DownloadUserDefaultEmail");

                // The balance is queued here only when the dashboard has no balance display of its
                // own, the screen is not WalletActivityV2, and the history cache is fresh.
                if (!getResources().getBoolean(R.bool.enable_dashboard_balance)) {
                    if (this.getClass() != WalletActivityV2.class && UserSession.isHistoryCacheFresh()) {
                        CacheService.enqueueDownload(this, "DownloadAccountBalance");
                    }
                }
                CacheService.enqueueDownload(this, "DownloadCardImage");

                CacheService.enqueueRefresh(this, "ClearNotificationData");
                UiUtils.initDensity(this);
            }

            if (!UserSession.isLoggedIntoApp(this)) {
                UserSession.setLoggedIntoApp(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // An open start drawer takes the back press. When the drawer is closed, a screen that is
        // not the top activity just finishes, and only the top one uses the two-press exit.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            String caller = getIntent().getStringExtra("caller");
            if (!UiUtils.isTopActivity(this)) {
                finish();
            } else {
                // The preference decides the exit: "logout" logs out, and any other value, null
                // included, goes to login and closes.
                String homeBackAction = AppPreferenceUtils.getHomeBackAction(this);

                if (exitPending) {
                    if ("logout".equals(homeBackAction)) {
                        UiUtils.logout(this, true);
                    } else {
                        UiUtils.goToLoginAndClose(this);
                    }
                } else {
                    exitPending = true;
                    if ("logout".equals(homeBackAction)) {
                        UiUtils.showShortToast(this, getString(R.string.label_logout));
                    } else {
                        UiUtils.showShortToast(this, getString(R.string.label_exit));
                    }
                    // Example: a press at t=0 sets exitPending and shows the hint; a second press
                    // before t=2000 ms exits, and one after it only shows the hint again. The
                    // Handler is created on the UI thread that runs onBackPressed, so the reset
                    // runs there too.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            exitPending = false;
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        GcmHandler.checkPlayServices(this);

        // Handles an NDEF intent that reaches onResume with its action still set, such as one
        // stored by onNewIntent. The URL opened is the intent's data URI, and the action is
        // cleared first so later resumes skip it.
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
            if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
                Intent intent = getIntent();
                logd(TAG, "nfc intent: " + intent);
                Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
                logd(TAG, "nfc rawMsgs: " + rawMsgs);
                NdefMessage msg = (NdefMessage) rawMsgs[0];
                String str = new String(msg.getRecords()[0].getPayload());
                logd(TAG, "nfc payload: " + intent.getData());
                intent.setAction(null);
                openUrl(intent.getData() + "");
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only the stored intent is replaced. onResume, which follows, then sees its NFC action;
        // the extras checks in doOnCreatePostChecks do not run for it.
        setIntent(intent);
    }

    /**
     * url must be non-null. A URL starting with the configured checkout prefix goes to QR checkout
     * only when QrUrlClient accepts it, and a prefixed but rejected URL does nothing. Any other
     * URL is loaded by UrlTask. Only a non-null Subscription is tracked.
     */
    public final void openUrl(String url) {

        Subscription subscription = null;
        String urlHdfcPrefix = getString(R.string.qco_startswith_url);
        if (url.startsWith(urlHdfcPrefix)) {
            if (QrUrlClient.isValidQrUrl(this, url)) {
                subscription = new QCOCheckoutPresenter(this).startCheckout(url);
            }

        } else {
            UrlTask handler = new UrlTask(this);
            subscription = handler.loadUrl(url);
        }
        if (subscription != null ) compositeSubscription.add(subscription);
    }

    /**
     * Shows the wait indicator, fetches the balance on the io scheduler and handles the result on
     * the main thread. On error the indicator is hidden and the callback is not called.
     */
    public final void refreshBalanceThen(final ResultCallback callback) {
        Observable<Boolean> balanceObs = Observable
                .create(new Observable.OnSubscribe<Boolean>() {

            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    boolean fetchSuccess = WibmoApi.fetchAccountBalance(activity);
                    subscriber.onNext(new Boolean(fetchSuccess));
                } catch (Throwable e) {
                    logd(TAG, "Error: " + e);
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        showWait(true);
        Subscription subscription = balanceObs
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {

            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                showWait(false);
            }

            @Override
            public void onNext(Boolean fetchResult) {
                // The decision reads the session balance and not the emitted Boolean. Example:
                // balance "125.50" with a currency text marks cards as added; "NA", "0.00" or a
                // missing value leaves the flag unchanged, and the callback runs either way.
                if (UserSession.getCurrencyText() != null && UserSession.getAvailableBalance() != null
                        && !"NA".equals(UserSession.getAvailableBalance()) 
                        && !UserSession.getAvailableBalance().equals("0.00")) {

                    UserSession.setAddedCards(getActivity(), true);
                }
                callback.onComplete();
                showWait(false);
            }
        });
        // Tracked in the same compositeSubscription as the subscriptions made by openUrl.
        compositeSubscription.add(subscription);

    }

    /**
     * Opens card management for this activity each time it is run.
     */
    public Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            UiUtils.openManageCards(activity);
        }
    };


}
