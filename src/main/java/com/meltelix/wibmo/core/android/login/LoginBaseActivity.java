/*
 * Drives a login screen for a user who is not logged in. It reads launch extras, refreshes program
 * data in the background, and turns a PIN entry into a LoginTask once validation and permission
 * prompts pass. doOnCreatePreChecks stores the callback class, extras and intent data that login
 * later hands to LoginTask. doHouseKeeping starts the refresh, whose result calls onLoadComplete
 * and then, through loadAfterCheck, onCheckPassed. Permission requests 10 (phone state) and 11
 * (fine location) return through onRequestPermissionsResult, which reruns login; a location-only
 * Google API client connects in onStart and disconnects in onStop.
 */
package com.meltelix.wibmo.core.android.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.prefs.PrefsEditorHolder;
import com.meltelix.wibmo.core.LocaleHelper;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.FeedbackActivity;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.fpw.ForgotPwdActivity;
import com.meltelix.wibmo.core.android.handler.LoginTask;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.util.AppStatusChecker;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsUtil;
import com.meltelix.wibmo.core.android.util.TelephonyInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.main.MainActivity;
import com.meltelix.wibmo.setting.UserProfileApi;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.Base64;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.UnsupportedEncodingException;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.internal.util.ScalarSynchronousObservable;
import rx.schedulers.Schedulers;

/**
 * Subclasses supply the two hooks below; every Rx subscription made here goes into the inherited
 * compositeSubscription.
 */
public abstract class LoginBaseActivity extends WibmoNonLoggedinActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set to true while a resolution activity or the error dialog is in progress. While it is
     * true, onStart does not connect and onConnectionFailed ignores further failures. Only
     * onActivityResult with request code 1001 clears it.
     */
    protected boolean resolvingError = false;
    /**
     * Built in doHouseKeeping, so it is null until then; onStart and onStop check for null before
     * using it.
     */
    protected GoogleApiClient googleApiClient;
    /**
     * Taken from the "callback" extra and copied onto each LoginTask.
     */
    protected Class callbackClass = null;
    protected Bundle extras = null;
    /**
     * Read only when the intent has extras, so an intent that carries data but no extras leaves
     * this at its earlier value.
     */
    protected Uri intentData = null;
    /**
     * Text of the "msg" extra. It is reset on every pre-check, so a message from an earlier intent
     * does not carry over.
     */
    protected String message = null;
    /**
     * Replaced by a new task on each login attempt that passes every check.
     */
    protected LoginTask loginTask = null;
    /**
     * Only read in this class. It is the view passed to login when a permission result retries the
     * attempt, and login hands it on to checkSpecialNumber.
     */
    protected View rootView = null;

    /**
     * Called on the main thread when the program refresh returns, whether the result is true or
     * false.
     */
    protected abstract void onLoadComplete();

    /**
     * Called on the main thread from loadAfterCheck, and only after the refresh returned true.
     */
    protected abstract void onCheckPassed();

    @Override
    protected void doOnCreatePreChecks() {
        super.doOnCreatePreChecks();

        extras = getIntent().getExtras();

        // Cleared before the extras are read, so an intent without "msg" leaves it null.
        message = null;

        if (extras != null) {
            // A "close" extra set to true finishes the screen and returns early, before "msg",
            // "callback" or the intent data are read.
            if (extras.getBoolean("close", false)) {
                finish();
                return;
            }

            message = extras.getString("msg");
        }

        if (extras != null) {
            new StringBuilder("Extras KeySet: ").append(extras.keySet());
            // A "callback" value that is not a Class makes this cast throw ClassCastException.
            callbackClass = (Class) extras.getSerializable("callback");

            intentData = getIntent().getData();
        }
    }

    @Override
    protected void doHouseKeeping() {
        super.doHouseKeeping();
        // With no network, only the toast is shown: the refresh and the two cache downloads are
        // skipped. The API client and the permission-gated setup below still run.
        if (!UiUtils.isNetworkAvailable(this)) {
            UiUtils.showErrorToast(this, getString(R.string.error_nw_missing));
        } else {
            // The refresh runs on an IO thread and its boolean result comes back on the main
            // thread, so the hooks can touch views.
            Subscription subscription =
                    Observable.create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public final void call(
                                Subscriber<? super Boolean> subscriber) {
                            try {
                                boolean loadComplete =
                                        WibmoApi
                                        .refreshProgramListOrCache(LoginBaseActivity.this,
                                                false);
                                subscriber
                                .onNext(loadComplete);
                            } catch (Throwable t) {
                                subscriber.onError(t);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public final void onNext(Boolean loadComplete) {
                            // onLoadComplete runs for both outcomes, and only a true result goes
                            // on to loadAfterCheck. For example, a refresh returning false leaves
                            // onCheckPassed uncalled.
                            onLoadComplete();
                            if (loadComplete) {
                                loadAfterCheck();
                            }
                        }

                        @Override
                        public final void onCompleted() {
                        }

                        @Override
                        public final void onError(Throwable e) {
                            // A thrown refresh error calls neither hook and is handed to
                            // UiUtils.handleError.
                            UiUtils.handleError(LoginBaseActivity.this, e);
                        }
                    });
            if (subscription != null) {
                compositeSubscription.add(subscription);
            }
            // Both downloads are queued by name and only when the network is available.
            CacheService.enqueueDownload(this, "DownloadSalt");
            CacheService.enqueueDownload(this, "DownloadParams");
        }
        // The client is only built here and registers this activity for both callbacks; onStart
        // makes the connection.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // Device info and the dual-SIM check run now only if phone-state permission is already
        // held. Otherwise they wait until the permission is granted through request code 10.
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            DeviceInfo2.getDeviceInfo(this); // for deviceid, simid etc
            checkDualSim();
        }

        if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Tracking starts here only with fine location already granted; a later grant starts
            // it in onRequestPermissionsResult.
            LocationTracker.toggleTracking(this); // for location updates
        }

        // The update check is skipped when the stored welcome screen is "welcome".
        if (!"welcome".equals(AppPreferenceUtils.getWelcomeScreen(activity))) {
            UiUtils.checkForUpdates(getActivity());
        }
    }

    /**
     * Checks run in this order: empty PIN, special code, length bounds, network, app access,
     * phone-state permission, then a one-off location prompt. Each failing step shows its message
     * or request and stops there; only the last branch starts a LoginTask. For example, with
     * length bounds of 4 and 6, "123" gets the valid-PIN alert and "1234" goes on to the network
     * check.
     */
    public void login(View view) {
        // The layout must contain l_passwordEditText, or this lookup returns null and the next
        // line throws.
        EditText text = (EditText) findViewById(R.id.l_passwordEditText);

        if (text.getText() == null) {
            UiUtils.showAlert(this, getString(R.string.label_enter_pin));
        } else {
            String password = text.getText().toString();
            if ((password == null) || (password.length() == 0)) {
                UiUtils.showAlert(this, getString(R.string.label_enter_pin));
            } else {
                // This runs before the length bounds, so a 10-character code is caught even when
                // 10 is above max_pin_length. A match ends the attempt with no login.
                if (!checkSpecialNumber(password, view)) {
                    if ((password.length() < activity.getResources().getInteger(
                            R.integer.min_pin_length))
                            || (password.length() > activity.getResources().getInteger(
                                    R.integer.max_pin_length))) {
                        UiUtils.showAlert(this, getString(R.string.label_enter_valid_pin));
                    } else {
                        if (!UiUtils.isNetworkAvailable(this)) {
                            UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
                        } else {
                            // When app access is refused, nothing further happens here.
                            if (AppStatusChecker.checkAppAccess(activity)) {
                                // chain with permission fetch
                                if (PermissionUtils.checkPermission(activity,
                                        Manifest.permission.READ_PHONE_STATE)
                                        != PackageManager.PERMISSION_GRANTED) {
                                    // If the system says a rationale should be shown, the
                                    // explanation dialog comes first and the request follows from
                                    // its Runnable. Either way the reply arrives with request code
                                    // 10.
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(
                                            activity,
                                            Manifest.permission.READ_PHONE_STATE)) {
                                        PermissionUtils.showDialogThen(
                                                activity,
                                                getString(R.string.phone_state_permission_rationale),
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ActivityCompat
                                                        .requestPermissions(
                                                                        activity,
                                                                        new String[] { Manifest.permission.READ_PHONE_STATE },
                                                                        10);
                                                    }
                                                });
                                    } else {
                                        ActivityCompat.requestPermissions(
                                                activity,
                                                new String[] { Manifest.permission.READ_PHONE_STATE },
                                                10);
                                    }
                                } else if (PermissionUtils.checkPermission(activity,
                                        Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED &&
                                        PermissionUtils
                                                .consumeFirstPrompt(
                                                        activity,
                                                        getString(R.string.location_login_permission_rationale)) &&
                                        !ActivityCompat.shouldShowRequestPermissionRationale(
                                                activity,
                                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    // The location prompt appears only when the permission is
                                    // missing, consumeFirstPrompt returns true for this rationale
                                    // text, and the system would not show its own rationale.
                                    // Otherwise the attempt falls through to the login branch
                                    // without location. The reply uses request code 11.
                                    PermissionUtils
                                            .showDialogThen(
                                                    activity,
                                                    getString(R.string.location_login_permission_rationale),
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            ActivityCompat
                                                                    .requestPermissions(
                                                                            activity,
                                                                            new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
                                                                            11);
                                                        }
                                                    });
                                } else {
                                    // and rocket this!
                                    text.setText("");

                                    // The PIN field is cleared only on this path, so a retry after
                                    // a permission reply still finds the PIN in place. Each task
                                    // gets the callback class, extras and intent data stored in
                                    // doOnCreatePreChecks.
                                    loginTask = new LoginTask(this);
                                    loginTask.callbackClass = callbackClass;
                                    loginTask.extras = extras;
                                    loginTask.data = intentData;
                                    rx.subscriptions.CompositeSubscription subscription = loginTask
                                            .login(password);
                                    // The task's subscription is kept with the others only when
                                    // login returned one.
                                    if (subscription != null) {
                                        compositeSubscription.add(subscription);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows at most one SIM alert, and only on devices where SmsUtil reports no multi-SIM support
     * and device info is available.
     */
    private void checkDualSim() {
        String deviceId = null;
        String deviceId2 = null;
        boolean slot1sim = false;
        boolean slot2sim = false;
        boolean dualSimPresent = false;

        DeviceInfo2 deviceInfo = DeviceInfo2.getDeviceInfo(getApplicationContext());

        if (!SmsUtil.supportsMultiSim()) { // SIM slot warnings only apply without multi-SIM support
            if (deviceInfo != null) {
                TelephonyInfo info = TelephonyInfo.getInstance(this);
                deviceId = info.deviceId;
                deviceId2 = info.deviceIdSlot2;
                slot1sim = info.simReady;
                slot2sim = info.simReadySlot2;
                // Dual SIM means both slots report a device id and the two differ. For example,
                // ids "A" and "B" count as dual, while "A" in both slots or a null second id does
                // not.
                if (info.deviceIdSlot2 != null && info.deviceId != null
                        && !info.deviceId.equals(info.deviceIdSlot2)) {
                    dualSimPresent = true;
                }

                // The first two branches show the same error_sim_in_slot2 text, once for slot 1
                // and once for slot 2. Each needs no SIM id from device info while that slot has a
                // device id and a ready SIM.
                if (deviceInfo.getSimId(this, true) == null && (deviceId != null && slot1sim)) {
                    UiUtils.showAlert(this, getString(R.string.error_sim_in_slot2));
                } else if (deviceInfo.getSimId(this, true) == null
                        && (deviceId2 != null && slot2sim)) {
                    UiUtils.showAlert(this, getString(R.string.error_sim_in_slot2));
                } else if (dualSimPresent && !UserSession.getDualSimWarningShownOnce(this)) {
                    // The warning needs the shown-once flag to be unset. This method does not set
                    // that flag, so it may appear on every call until something else sets it.
                    UiUtils.showAlert(this, getString(R.string.label_dual_sim_warning));
                }
            }
        }
    }

    /**
     * Request 10 either runs the deferred device setup and retries login, or shows a settings
     * snackbar when denied or cancelled. Request 11 starts tracking only if granted, then retries
     * login either way. Any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
            ) {
        if (requestCode == 10) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                DeviceInfo2.getDeviceInfo(this); // for deviceid, simid etc
                checkDualSim();

                // permission was granted, retry the login
                login(rootView);
            } else {
                // A denied phone-state request does not retry login, so the attempt stops at the
                // snackbar.
                PermissionUtils.showSettingsSnackbar(activity,
                        getString(R.string.phone_state_permission_missing_msg));
            }
        } else if (requestCode == 11) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationTracker.toggleTracking(this);
            }
            // login proceeds with or without location
            login(rootView);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Emits a single TRUE that is scheduled on IO and observed on the main thread. onCheckPassed
     * therefore runs in a later main-thread pass, not inside the refresh observer's onNext.
     */
    protected final void loadAfterCheck() {
        // Inside the anonymous Observer, this would refer to the observer, so the activity is
        // captured first.
        final Activity self = this;

        Subscription subscription =
                ScalarSynchronousObservable.create(Boolean.TRUE).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public final void onNext(Boolean o) {
                                onCheckPassed();
                            }

                            @Override
                            public final void onCompleted() {
                            }

                            @Override
                            public final void onError(Throwable e) {
                                UiUtils.handleError(self, e);
                            }
                        });
        if (subscription != null) {
            compositeSubscription.add(subscription);
        }
    }

    @Override
    protected void onStop() {
        // Pairs with the connect in onStart; the null check covers a stop before doHouseKeeping
        // has built the client.
        if (googleApiClient != null) {
            googleApiClient.disconnect(); // disconnect him
        }
        super.onStop();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the resolution started in onConnectionFailed
        if (requestCode == 1001) {
            // Cleared whatever the result, so a cancelled resolution lets the next onStart connect
            // again.
            resolvingError = false;
            // Reconnects only when the resolution succeeded and no connection is in place or under
            // way.
            if (resultCode == RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!googleApiClient.isConnecting() && !googleApiClient.isConnected()) {
                    googleApiClient.connect();
                }
            }
        }

    }

    /**
     * Connection events need no action here; location updates are driven through LocationTracker.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * With a resolution available, it starts the resolution activity with request code 1001 and
     * retries connect if the intent cannot be sent. Without one, it shows an ErrorDialogFragment
     * carrying the error code under "dialog_error". Both paths set resolvingError, so later
     * failures are ignored until it is cleared.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (!resolvingError) {
            if (connectionResult.hasResolution()) {
                try {
                    // Set before starting the resolution so that a failure callback arriving
                    // meanwhile does not start a second one.
                    resolvingError = true;
                    connectionResult.startResolutionForResult(this, 1001);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    googleApiClient.connect();
                }
            } else {

                int errorCode = connectionResult.getErrorCode();

                ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
                // Pass the error that should be displayed
                Bundle bundle = new Bundle();
                bundle.putInt("dialog_error", errorCode);
                dialogFragment.setArguments(bundle);

                dialogFragment.show(getFragmentManager(), "errordialog");
                // Left true after the dialog, so onStart does not try to connect while it stays
                // set.
                resolvingError = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops the tracking that housekeeping or a location grant may have started.
        LocationTracker.stopTracking(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipping connect while resolvingError is true keeps a reconnect from racing the
        // resolution activity or dialog.
        if (!resolvingError && googleApiClient != null) { // if we are not resolving an error which
                                                          // needs GUI interaction,
            // go ahead and connect.
            googleApiClient.connect();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder("intent: ").append(getIntent());

        // the user set "logout" as the action for coming back to the app
        if (UserSession.isLoggedIn() && UserSession.getUserId() != null) {
            // Only a logged-in session with a user id reaches this; "logout" is the stored action
            // for returning to the app.
            String action = AppPreferenceUtils.getHomeBackAction(this);

            if ("logout".equals(action)) {
                // A profile fetch checks the session on an IO thread. Success sends the user home
                // and any thrown error logs them out, so the screen never stays on this state.
                Observable<Boolean> observable =
                        Observable.create(new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public final void call(
                                    Subscriber<? super Boolean> subscriber) {
                                try {
                                    // fetch the profile to check the session
                                    UserProfileApi.fetchUserProfile(getActivity());

                                    subscriber.onNext(true);
                                } catch (Throwable t) {
                                    subscriber.onError(t);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        });

                // The wait indicator goes up before subscribing and comes down in both onNext and
                // onError.
                showWait(true);

                Subscription subscription =
                        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                .subscribe(new Observer<Boolean>() {
                                    @Override
                                    public final void onNext(Boolean o) {
                                        UiUtils.goToHome(getActivity(), null);
                                        showWait(false);
                                    }

                                    @Override
                                    public final void onCompleted() {
                                    }

                                    @Override
                                    public final void onError(Throwable e) {
                                        UiUtils.logoutNow(getActivity());
                                        showWait(false);
                                    }
                                });

                compositeSubscription.add(subscription);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the intent that getIntent returns in onResume. The fields read from extras are
        // not re-read by this method.
        setIntent(intent);
    }

    /***
     * Shows the key info when the about screen is open and the 10 digit input, Base64 encoded,
     * matches the configured code.
     */
    private boolean checkSpecialNumber(
            String userInputPin, View view
            ) {
        // Only 10-character input is checked. Its UTF-8 bytes are Base64-encoded and compared with
        // the act_numbers resource, and the result counts only while the about screen is open. An
        // encoding exception is swallowed and yields false.
        if (userInputPin.length() == 10) {
            try {
                String tmp = new String(Base64.encode(userInputPin.getBytes("utf-8")));
                if (UiUtils.isAboutOpened()) {
                    if (tmp.equals(getString(R.string.act_numbers))) {
                        UiUtils.showAllKeyToasts(this, view);
                        return true;
                    }
                }
            } catch (UnsupportedEncodingException e) {
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // The resource flag picks between the two menu layouts; the one with the language option
        // is assumed to carry change_language.
        if (activity.getResources().getBoolean(R.bool.show_lang_change_opt)) {
            inflater.inflate(R.menu.non_loggedin_v2, menu);
        } else {
            inflater.inflate(R.menu.non_loggedin, menu);
        }

        // Item id 1 is added while the welcome-screen preference is anything but "login". The id
        // must not collide with the R.id values handled in onOptionsItemSelected.
        if (!AppPreferenceUtils.getWelcomeScreen(this).equals("login")) {
            menu.add(Menu.NONE, 1, Menu.NONE, R.string.label_make_as_start_screen);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hide bank switching when a program id is stored
        if (BankLogoHelper.getStoredProgramId() != null) {
            menu.removeItem(R.id.menu_switch_bank);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Switching bank and item 1 run without the app-access check. All other items need
     * checkAppAccess to pass; if it fails, the item is consumed with nothing done.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_switch_bank) {
            // All three program selections are cleared before MainActivity starts afresh, and this
            // screen finishes so Back does not return to it.
            UserSession.setDefaultProgram(getApplicationContext(), null);
            UserSession.setProgramId(null);
            UserSession.setSingleProgram(getApplicationContext(), null);

            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        } else if (itemId == 1) {

            // make this the default screen
            new PrefsEditorHolder(this);

            // The holder is built with this context before its static editor is used. Storing
            // "login" is what stops onCreateOptionsMenu from adding item 1 again, and commit
            // writes synchronously.
            PrefsEditorHolder.getEditor()
                    .putString(getString(R.string.app_pref_welcome_screen_key),
                            "login").commit();

            UiUtils.showLongToast(this, getString(R.string.label_pref_updated));
            // The menu is already built, so the item is hidden now rather than waiting for the
            // next onCreateOptionsMenu.
            item.setVisible(false);
        } else if (AppStatusChecker.checkAppAccess(activity)) {

            if (itemId == R.id.menu_changeuser) {
                Intent intent = new Intent(this, FirstLoginActivity.class);
                startActivity(intent);
            } else if (itemId == R.id.menu_forgotpin) {
                Intent intent = new Intent(this, ForgotPwdActivity.class);
                startActivity(intent);
            } else if (itemId == R.id.menu_feedback) {
                Intent intent = new Intent(this, FeedbackActivity.class);
                startActivity(intent);
            } else if (itemId == R.id.menu_faq) {
                // The FAQ opens only when the inherited wibmoProgram is set, since its URL comes
                // from that program; otherwise the tap does nothing.
                if (wibmoProgram != null) {
                    Intent intent = new Intent(this, DocShellActivity.class);
                    intent.putExtra("title", getString(R.string.label_faq));
                    intent.putExtra("urlToLoad",
                            CoreHelper.getFaqUrl(this, wibmoProgram));
                    startActivity(intent);
                }
            } else if (itemId == R.id.menu_about) {
                UiUtils.openAbout(this);
            } else if (itemId == R.id.change_language) {
                LocaleHelper.showLanguagePicker(this);
            } else {
                // Ids not handled above go to the superclass, and only once app access has passed.
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }
}
