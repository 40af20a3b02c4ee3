/*
 * Shows the PIN entry screen for an in-app payment or W2fa flow started by another activity, and
 * returns that flow's outcome to the caller through setResult. onCreate reads the serialized init
 * request and response from the intent extras and aborts with a cancel result if either pair is
 * missing. It then either sends the user to FirstLoginActivity for a username or goes straight to
 * updateUI, which wires the PIN box, the buttons and an inactivity timer. loginKeyPressed
 * validates the PIN, secures the phone-state permission, then hands the PIN to LoginTask, which
 * chains to InAppConfirm and reports back through onActivityResult.
 */
package com.meltelix.wibmo.sdk.inapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.LocationTracker;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.WaitView;
import com.meltelix.wibmo.core.android.fpw.ForgotPwdActivity;
import com.meltelix.wibmo.core.android.handler.LoginTask;
import com.meltelix.wibmo.core.android.handler.TimeoutTimer;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.login.FirstLoginActivity;
import com.meltelix.wibmo.core.android.service.CacheService;
import com.meltelix.wibmo.core.android.util.AppStatusChecker;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.W2faInitResponse;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitRequest;
import com.meltelix.wibmo.sdk.inapp.pojo.WPayInitResponse;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements WaitView so LoginTask can drive the progress UI; the wait flag set in showWait is
 * what the cancel, back, forgot-PIN and login handlers check before acting.
 */
public class InAppLogin extends AppCompatActivity implements WaitView {

    private static final String TAG = "InAppLogin";
    private View view = null;
    private Context context = null;
    /**
     * Created fresh on each login attempt that passes validation; it carries the original extras
     * and intent data on to the confirmation screen.
     */
    private LoginTask loginRx = null;
    private EditText pintEditText;
    /**
     * Kept so they can be forwarded unchanged to LoginTask; if they are null, onCreate aborts at
     * once.
     */
    private Bundle extras = null;
    private Uri intentData = null;
    private TextView loginButton;
    private boolean wait;
    /**
     * Null when onCreate aborted early, which is why onPause and onResume check it before toggling
     * visibility.
     */
    private View mainView;
    /**
     * Collects the inactivity timer and login subscriptions so onDestroy can unsubscribe them in
     * one call.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    /**
     * The live inactivity timer subscription, also held in the composite; stopInactivityCancel
     * takes it out of the composite and unsubscribes it.
     */
    private Subscription subscriptionTimer = null;
    private TimeoutTimer inactivityCancelRx;
    private SmoothProgressBar smoothProgressBar;
    /**
     * Counts overlapping startWait calls so the wait UI changes only when the count moves between
     * 0 and 1.
     */
    private AtomicInteger waitCount = new AtomicInteger();
    /**
     * onCreate requires at least one of the two request fields and at least one of the two
     * response fields. wPayInitRequest picks the login request code, and the response that is
     * present supplies the ids echoed back on abort or timeout.
     */
    private W2faInitRequest w2faInitRequest;
    private W2faInitResponse w2faInitResponse;
    private WPayInitRequest wPayInitRequest;
    private WPayInitResponse wPayInitResponse;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        InAppUtil.addBreadCrumb("3");

        extras = getIntent().getExtras();

        if (extras != null) {
            // Intent data is read only when extras exist, and is later passed to LoginTask.
            intentData = getIntent().getData();
            w2faInitRequest = (W2faInitRequest) extras.getSerializable("W2faInitRequest");
            w2faInitResponse = (W2faInitResponse) extras.getSerializable("W2faInitResponse");
            wPayInitRequest = (WPayInitRequest) extras.getSerializable("WPayInitRequest");
            wPayInitResponse = (WPayInitResponse) extras.getSerializable("WPayInitResponse");
            // The request pair is checked before the response pair, so a missing request is
            // reported first; both aborts share one result code and differ only in the
            // description.
            if (w2faInitRequest == null && wPayInitRequest == null) {
                sendAbort("205", "InAppLogin - Init Req was null");
            } else if (w2faInitResponse == null && wPayInitResponse == null) {
                sendAbort("205", "InAppLogin - Init Res was null");
            }else {
                // init
                view = getLayoutInflater().inflate(R.layout.activity_inapp_login, null, false);
                // The view is animated before it is set as content, so it slides in the first time
                // the screen is shown.
                view.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
                setContentView(view);
                smoothProgressBar = (SmoothProgressBar) findViewById(com.meltelix.wibmo.sdk.R.id.smoothprogressbar);

                // The session program id is updated only when a default program exists; otherwise
                // it is left unchanged.
                WibmoProgram program = UserSession.getDefaultProgram(context);
                if (program == null) {
                    program = UserSession.getDefaultProgram(context);
                }
                if (program != null) {
                    UserSession.setProgramId(program.getProgramId());
                }
                TextView titleView = (TextView) findViewById(R.id.txn_program_title);
                // Title and theme come from the program that BankLogoHelper resolves, not from the
                // default program above. With no match the title is blanked and the current theme
                // is kept.
                String programId = BankLogoHelper.resolveProgramId(this);
                WibmoProgram selectedProgram = UserSession.getProgramById(programId);

                if (selectedProgram != null) {
                    titleView.setText(selectedProgram.getProgramName());
                } else {
                    titleView.setText("");
                }

                ImageView leftImage = (ImageView) findViewById(R.id.left_image);
                ImageView rightImage = (ImageView) findViewById(R.id.right_image);

                if (selectedProgram != null) {
                    ThemeHelper.applyTheme(selectedProgram.getThemeId());
                }
                // Called even when no program matched, so setIapLogos receives a null program in
                // that case.
                ThemeHelper.setIapLogos(this, leftImage, rightImage, selectedProgram);

                // Hidden while paused, shown again on resume
                mainView = this.findViewById(com.telrovan.R.id.main_view);

                // A null username means no user has logged in on this device yet. The first-login
                // screen runs first, and updateUI then waits for its result under request code
                // 24674 in onActivityResult.
                String username = UserSession.getUserName(this);
                if (username == null) {
                    Intent firstLoginActivity = new Intent(this, FirstLoginActivity.class);
                    firstLoginActivity.putExtra("action", true);
                    startActivityForResult(firstLoginActivity, 24674);
                } else {
                    updateUI(username, this);
                }
            }
        } else {
            sendAbort("205", "InAppLogin - Extra was null");
        }
    }

    /**
     * Finishes setup once a username is known: it masks the name for the footer and crash reports,
     * installs the input and button handlers, starts background downloads and the inactivity
     * timer, and starts device info or location collection only for permissions already granted.
     * Runs from onCreate, or from onActivityResult after first login.
     */
    private void updateUI(final String username, final Activity activity) {
        // rest of the startup.
        String maskedUsername;

        // An "@" marks an email address, which is masked by email rules; any other username is
        // masked by the fixed template.
        if (username.indexOf("@") != -1) {
            maskedUsername = ServiceApiClient.maskEmail(username);
        } else {
            maskedUsername = ServiceApiClient.maskByTemplate(username, "XZXXXXZXXZ");
        }

        // set text boxes
        TextView uas = (TextView) findViewById(R.id.txn_uas);
        String countryCode = UserSession.getCountryCode(this);
        // The session country code is appended in square brackets after the formatted footer text.
        uas.setText(String.format(getString(R.string.login_footer_pretext), maskedUsername) + " [" + countryCode + "]");

        pintEditText = (EditText) findViewById(R.id.main_pwd_edit);
        // The soft keyboard is forced visible only if the PIN box actually took focus.
        boolean focus = pintEditText.requestFocus();
        if (focus) {
            this.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        pintEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME send action submits. Returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    loginKeyPressed();
                    return true;
                }

                return false;
            }
        });

        View cancelButton = findViewById(R.id.cancel_textbutton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleCancel();
            }
        });

        loginButton = (TextView) findViewById(R.id.approve_textbutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button path checks AppStatusChecker before logging in, while the keyboard
                // send action calls loginKeyPressed directly.
                if (AppStatusChecker.checkAppAccess(activity)) {
                    loginKeyPressed();
                }
            }
        });

        // setup forgot pin handler
        View forgotPin = findViewById(R.id.txn_forgot_pin);
        forgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocked while a request runs. Otherwise the inactivity timer is stopped before
                // leaving, so the timeout cannot finish this activity while the user is on the
                // forgot-PIN screen; nothing here restarts it on return.
                if (wait) {
                    UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
                } else {
                    if (AppStatusChecker.checkAppAccess(activity)) {
                        stopInactivityCancel();
                        Intent startFpw = new Intent(InAppLogin.this, ForgotPwdActivity.class);
                        startActivity(startFpw);
                    }
                }
            }
        });

        // Crash reports get only the masked form of the username.
        Bugsnag.setUser("userId", maskedUsername, UserSession.getFullName(activity));
        Bugsnag.setReleaseStage(getString(R.string.product_mode));

        /* Fetch salt and programs */
        if (!UiUtils.isNetworkAvailable(this)) {
            // Without a network the downloads are skipped and a toast is shown; the user can still
            // attempt login.
            UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
        } else {
            // Salt and programs are queued to CacheService by name and download in the background
            // while the user types.
            CacheService.enqueueDownload(this,
                    "DownloadSalt");
            CacheService.enqueueDownload(this,
                    "DownloadPrograms");
        }

        // Setup inactivity timer
        if (inactivityCancelRx == null) {
            // The null check keeps one timer per activity instance even if updateUI runs again.
            setupInactivityCancel();
        }

        /*****************
         ******************
         * DeviceInfo at Ask Run Time
         ******************/

        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            // Collected here only if phone state is already granted. Otherwise loginKeyPressed
            // requests it with code 10, and onRequestPermissionsResult collects it once granted.
            DeviceInfo2.getDeviceInfo(this);
        }

        /*****************
         ******************
         * Location at Ask Run Time
         ******************/

        if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Location tracking starts here only if already granted; the code-11 request in
            // loginKeyPressed covers the other case.
            LocationTracker.startTracking(this);
        }
    }

    /**
     * Handles the two request codes issued by loginKeyPressed: 10 for phone state and 11 for
     * location. Only a single granted entry counts, so an empty result from a cancelled request
     * takes the denial path. Granting does not resume the login; the user must press login again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            /*****************
             ******************
             * DeviceInfo at Ask Run Time
             ******************/

            case 10: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, collect the device info
                    DeviceInfo2.getDeviceInfo(this);
                } else {
                    // permission denied, tell the user it is missing
                    PermissionUtils.showSettingsSnackbar(this, getString(R.string.phone_state_permission_missing_msg));
                }
                break;
            }

            /*****************
             ******************
             * Location at Ask Run Time
             ******************/

            case 11: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, start location tracking
                    LocationTracker.startTracking(this);
                }
                // A denied location request is silent, unlike phone state, because loginKeyPressed
                // lets login go ahead without location.
                break;
            }
        }

    }

    /*
     * Handlers
     ***************************************************************************
     */
    private void handleCancel() {
        // A running request blocks cancelling. Otherwise a non-cancelable Yes/No dialog asks for
        // confirmation, and Yes stops the timer and returns the user-abort result.
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
        } else {
            Dialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    getString(com.telrovan.R.string.confirm_cancel))
                    .setCancelable(false)
                    .setPositiveButton(getString(com.telrovan.R.string.label_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    stopInactivityCancel();
                                    sendAbort();
                                }
                            })
                    .setNegativeButton(getString(com.telrovan.R.string.label_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    // An IllegalArgumentException from dismiss is swallowed so
                                    // that a failed dismiss does not crash the screen.
                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                }
                            });
            dialog = builder.create();

            // If the dialog cannot be shown, the error is reported and the flow aborts as if the
            // user had confirmed, so the caller still gets a result.
            try {
                dialog.show();
            } catch (Throwable t) {
                Bugsnag.notify(t);
                stopInactivityCancel();
                sendAbort();
            }
        }
    }

    /**
     * Builds a TimeoutTimer whose expiry calls sendTimeout. onTimeout is assigned before start so
     * the callback is in place when the timer begins. A non-null subscription joins the composite
     * so onDestroy also stops it.
     */
    private void setupInactivityCancel() {
        inactivityCancelRx = new TimeoutTimer(this);
        inactivityCancelRx.onTimeout = new java.lang.Runnable() {
            @Override
            public void run() {
                sendTimeout();
            }
        };
        subscriptionTimer = inactivityCancelRx.start();
        if (subscriptionTimer != null) {
            compositeSubscription.add(subscriptionTimer);
        }
    }

    /**
     * Takes the timer out of the composite and then unsubscribes it, which stops a pending
     * sendTimeout. Does nothing if setupInactivityCancel never ran.
     */
    private void stopInactivityCancel() {
        if (subscriptionTimer != null) {
            compositeSubscription.remove(subscriptionTimer);
            subscriptionTimer.unsubscribe();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Checks run in this order: busy flag, empty text, length from 3 to 12 inclusive, then
     * permissions. Each failure shows a toast and sends nothing. For example, "12" has length 2
     * and gets the invalid-PIN toast, while "1234" passes.
     */
    public void loginKeyPressed() {
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
        } else {
            // get the pin from the text box
            if (pintEditText.getText() == null) {
                UiUtils.showLongToast(this, getString(R.string.error_enter_pin));
            } else {
                String pin = pintEditText.getText().toString();

                // validate pin
                if (pin == null || pin.length() == 0) {
                    UiUtils.showLongToast(this, getString(R.string.error_enter_pin));
                } else {
                    // validate pin
                    if (pin.length() < 3 || pin.length() > 12) {
                        UiUtils.showLongToast(this, getString(R.string.error_enter_valid_pin));
                    } else {
                        // Phone-state permission is required. Without it the login stops after
                        // requesting it with code 10, and a rationale dialog comes first when the
                        // platform says one is due.
                        if (PermissionUtils.checkPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                                final Activity activity = this;
                                PermissionUtils.showDialogThen(this, getString(R.string.phone_state_permission_rationale), new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE},
                                                10);
                                    }
                                });
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                                        10);
                            }
                        } else {
                            // Location is optional. Login halts for a location dialog only when
                            // consumeFirstPrompt returns true and the platform gives no rationale
                            // flag; in every other case it goes ahead without location.
                            if (PermissionUtils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                if (PermissionUtils.consumeFirstPrompt(this, getString(R.string.location_login_permission_rationale))) {
                                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                        final Activity activity = this;
                                        PermissionUtils.showDialogThen(this, getString(R.string.location_login_permission_rationale), new Runnable() {
                                            @Override
                                            public void run() {
                                                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                        11);
                                            }
                                        });
                                        return;
                                    }
                                }
                            }

                            // The box is cleared before the request starts; the local pin variable
                            // already holds the entered value.
                            pintEditText.setText("");

                            // LoginTask gets InAppConfirm as the next screen, plus the original
                            // extras and data, so the confirm step sees the same init objects.
                            loginRx = new LoginTask(this);
                            loginRx.callbackClass = InAppConfirm.class;
                            loginRx.extras = extras;
                            loginRx.data = intentData;

                            // 24672 marks the WPay flow and 24671 the W2fa flow; onActivityResult
                            // passes either result through in the same way.
                            if (wPayInitRequest == null)
                                loginRx.requestCode = 24671;
                            else
                                loginRx.requestCode = 24672;

                            UiUtils.hideKeyboard(this);
                            // The inactivity timer stops before the request starts and is not
                            // restarted here, so a slow login cannot trigger the timeout.
                            stopInactivityCancel();

                            // A null return leaves nothing to track; otherwise the subscription
                            // joins the composite so onDestroy cancels a login still in flight.
                            CompositeSubscription subscription = loginRx.login(pin);
                            if (subscription != null) {
                                compositeSubscription.add(subscription);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The user-abort result, used by the confirmed cancel and back dialogs and by their
     * show-failure paths.
     */
    private void sendAbort() {
        sendAbort("204", "InAppLogin - User Abort");
    }

    /**
     * Returns RESULT_CANCELED with the given code and description, and echoes the transaction ids
     * from whichever init response exists, W2fa first. With neither response, as in the onCreate
     * aborts, only the code and description are sent.
     */
    private void sendAbort(String resCode, String errorDescription) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ResCode", resCode);
        returnIntent.putExtra("ResDesc", errorDescription);

        if (w2faInitResponse != null) {
            returnIntent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
            returnIntent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
            returnIntent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
        } else if (wPayInitResponse != null) {
            returnIntent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
            returnIntent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
            returnIntent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
        }
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Same result shape as sendAbort, with a fixed timeout code and description; called only from
     * the inactivity timer callback.
     */
    private void sendTimeout() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ResCode", "203");
        returnIntent.putExtra("ResDesc", "InAppLogin - User Timeout");

        if (w2faInitResponse != null) {
            returnIntent.putExtra("WibmoTxnId", w2faInitResponse.getWibmoTxnId());
            returnIntent.putExtra("MerTxnId", w2faInitResponse.getTransactionInfo().getMerTxnId());
            returnIntent.putExtra("MerAppData", w2faInitResponse.getTransactionInfo().getMerAppData());
        } else if (wPayInitResponse != null) {
            returnIntent.putExtra("WibmoTxnId", wPayInitResponse.getWibmoTxnId());
            returnIntent.putExtra("MerTxnId", wPayInitResponse.getTransactionInfo().getMerTxnId());
            returnIntent.putExtra("MerAppData", wPayInitResponse.getTransactionInfo().getMerAppData());
        }
        setResult(Activity.RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Back uses the same confirmation path as the cancel button, so leaving this way always goes
     * through sendAbort, and back does nothing while a request runs.
     */
    @Override
    public void onBackPressed() {
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
        } else {
            Dialog dialog = null;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(
                    getString(com.telrovan.R.string.confirm_cancel))
                    .setCancelable(false)
                    .setPositiveButton(getString(com.telrovan.R.string.label_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    stopInactivityCancel();
                                    sendAbort();
                                }
                            })
                    .setNegativeButton(getString(com.telrovan.R.string.label_no),
                            new DialogInterface.OnClickListener() {
                                public void onClick(
                                        final DialogInterface dialog,
                                        final int id) {
                                    // Same swallowed dismiss error as in handleCancel.
                                    if (dialog != null) {
                                        try {
                                            dialog.dismiss();
                                        } catch (IllegalArgumentException e) {

                                        }
                                    }
                                }
                            });
            dialog = builder.create();
            // A dialog that fails to show aborts the flow, so the caller is not left without a
            // result.
            try {
                dialog.show();
            } catch (Throwable t) {
                Bugsnag.notify(t);
                stopInactivityCancel();
                sendAbort();
            }
        }
    }

    /**
     * Two kinds of results arrive here. A first-login result continues into updateUI on success
     * and aborts otherwise. A login-chain result under 24671 or 24672 has its code and data passed
     * straight to this activity's caller before finishing. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 24674) {
            if (resultCode == Activity.RESULT_OK) {
                String username = null;
                if (data != null && data.getExtras() != null) {
                    username = data.getExtras().getString("username");
                }

                // A country code is stored only if none exists, taken from the app's default
                // resource, so the footer built in updateUI has a value.
                String existingCountryCode = UserSession.getCountryCode(context);
                if (existingCountryCode == null) {
                    /* Fall back to the default country */
                    UserSession.setCountryCode(getActivity(), context.getString(R.string.default_country_instance));
                }

                updateUI(username, getActivity());

            } else {
                sendAbort("204", "InAppLogin - Username not set");
            }
        } else if (requestCode == 24671 || requestCode == 24672) {
            // Stopped again here because the timer may still be running if the result arrives by
            // another path than loginKeyPressed.
            stopInactivityCancel();
            setResult(resultCode, data);
            finish();
        }
    }

    /*
     * Lifecycle.
     ***************************************************************************
     */

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        // The check covers the early-abort case, where mainView was never looked up.
        super.onPause();
        if (mainView != null)
            mainView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        // Unsubscribes the timer and any login still tracked, so neither callback runs after the
        // activity is gone.
        if (compositeSubscription != null) {
            compositeSubscription.unsubscribe();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mainView != null)
            mainView.setVisibility(View.VISIBLE);
    }

    /*
     * WaitView
     ***************************************************************************
     */
    @Override
    public void showWait(final boolean aWait) {
        // Sets the flag read by every handler. While waiting, orientation is locked and the PIN
        // box is hidden; the other branch undoes both. It expects updateUI to have assigned
        // loginButton and pintEditText.
        wait = aWait;
        if (aWait) {
            UiUtils.lockOrientation(this);
            loginButton.setText(com.telrovan.R.string.lable_please_wait);
            smoothProgressBar.setVisibility(View.VISIBLE);
            smoothProgressBar.progressiveStart();
            pintEditText.setVisibility(View.INVISIBLE);
        } else {
            smoothProgressBar.setVisibility(View.INVISIBLE);
            smoothProgressBar.progressiveStop();
            pintEditText.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.label_login);
            UiUtils.resetOrientation(this);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void startWait() {
        // Only the first of overlapping starts shows the wait UI. For example, two startWait calls
        // followed by one stopWait leave the count at 1, so the screen stays in the waiting state.
        if (waitCount.incrementAndGet() == 1) {
            showWait(true);
        }
    }

    @Override
    public void stopWait() {
        // The normal UI comes back only when the count falls to exactly 0.
        if (waitCount.decrementAndGet() == 0) {
            showWait(false);
        }
    }

}
