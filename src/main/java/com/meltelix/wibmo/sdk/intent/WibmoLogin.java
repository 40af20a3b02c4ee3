/*
 * Runs a PIN login screen for a calling activity and returns the outcome through the activity
 * result. With no stored user it first starts the first-login screen (request 24674) and builds
 * the form from the username it returns. A valid PIN, after permission checks, goes to LoginTask
 * under request 24673, and that request's result is passed straight back to the caller. Cancel,
 * back and the inactivity timer instead return RESULT_CANCELED with code 204 or 203. A wait flag
 * set through startWait and stopWait blocks user actions while work runs, and
 * compositeSubscription holds the timer and login subscriptions until onDestroy.
 */
package com.meltelix.wibmo.sdk.intent;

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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.ServiceApiClient;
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

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WibmoLogin extends AppCompatActivity implements WaitView {

    private static final String TAG = WibmoLogin.class.getSimpleName();
    private View mainView;
    private EditText pintEditText;
    private TextView fotterTextView;
    private String country;
    /**
     * True while the busy state is shown. Login, forgot PIN, cancel and back each check it and
     * only show a please-wait toast while it is set.
     */
    private boolean wait;
    private View view = null;
    private Context context = null;
    private LoginTask loginRx = null;
    private Bundle extras = null;
    /**
     * Forwarded unchanged to the login task together with extras. It is read only when the
     * launching intent has extras, so it stays null otherwise.
     */
    private Uri intentData = null;
    /**
     * Collects the inactivity-timer subscription and any login subscription so that onDestroy can
     * end them all with one unsubscribe.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private TimeoutTimer inactivityCancelRx;
    /**
     * Kept apart from the composite so stopInactivityCancel can end the timer alone without
     * touching a running login.
     */
    private Subscription subscriptionTimer = null;
    /**
     * Counts overlapping startWait calls so that the busy state ends only when the last matching
     * stopWait arrives.
     */
    private AtomicInteger waitCount = new AtomicInteger();
    private SmoothProgressBar smoothProgressBar;
    private TextView loginButton;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        extras = getIntent().getExtras();
        if (extras != null) {
            intentData = getIntent().getData();
        }
        view = getLayoutInflater().inflate(R.layout.activity_inapp_login, null, false);
        Animation anim = AnimationUtils.loadAnimation(this,android.R.anim.slide_in_left);
        view.startAnimation(anim);

        setContentView(view);


        smoothProgressBar = (SmoothProgressBar) findViewById(com.meltelix.wibmo.sdk.R.id.smoothprogressbar);

        // The default program is preferred, and the single program is used only when no default
        // exists. With neither, no program id is set.
        WibmoProgram program = UserSession.getDefaultProgram(context);
        if (program == null) {
            program = UserSession.getSingleProgram(context);
        }
        if (program != null)
            UserSession.setProgramId(program.getProgramId());

        TextView titleView = (TextView) findViewById(R.id.txn_title);
        titleView.setText("");
        TextView programTitleView = (TextView) findViewById(R.id.txn_program_title);
        // The program shown in the header is resolved separately from the one set above. When it
        // is null, the title is blank and no theme is applied, but the logos are still set with
        // the null program.
        WibmoProgram selectedProgram = UserSession.getProgramById(BankLogoHelper.resolveProgramId(this));
        if (selectedProgram != null) {
            programTitleView.setText(selectedProgram.getProgramName());
        } else {
            programTitleView.setText("");
        }

        final ImageView leftImageView = (ImageView) findViewById(R.id.left_image);
        final ImageView rightImageView = (ImageView) findViewById(R.id.right_image);
        if (selectedProgram != null)
            ThemeHelper.applyTheme(selectedProgram.getThemeId());
        ThemeHelper.setIapLogos(this, leftImageView, rightImageView, selectedProgram);

        final Activity activity = this;

        mainView = findViewById(com.telrovan.R.id.main_view);


        String userId = UserSession.getUserName(this);

        // With no stored user the form is not built yet. updateUI runs later from onActivityResult
        // with the username returned by the first-login screen.
        if (userId == null) {
            Intent i = new Intent(this, FirstLoginActivity.class);
            i.putExtra("action", true);
            startActivityForResult(i, 24674);

        } else {
            updateUI(userId, activity);
        }


    }

    private void updateUI(String userId, final Activity activity) {
        // Identifiers containing "@" are masked as email addresses, and all others are masked with
        // the fixed template.
        final String userName = userId.indexOf("@") != -1 ? ServiceApiClient.maskEmail(userId) : ServiceApiClient.maskByTemplate(userId, "XZXXXXZXXZ");


        country = UserSession.getCountryCode(this);
        fotterTextView = (TextView) findViewById(R.id.txn_uas);
        // The formatted pretext is followed by the country code in brackets, so a code of "XY"
        // makes the footer end in " [XY]".
        String fotterV = String.format(getString(R.string.login_footer_pretext), userName) + " [" + country + "]";
        fotterTextView.setText(fotterV);

        pintEditText = (EditText) findViewById(R.id.main_pwd_edit);
        if(pintEditText.requestFocus()){
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        pintEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionCode, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the Send action starts a login. Any other action returns false so the
                // system keeps its default handling.
                if (actionCode == EditorInfo.IME_ACTION_SEND)
                {
                    loginKeyPressed();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.cancel_textbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleCancel();
            }
        });
        loginButton = (TextView) findViewById(R.id.approve_textbutton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The login starts only when the app-access check passes. The Send key path skips
                // this check.
                if (AppStatusChecker.checkAppAccess(activity)) {
                    loginKeyPressed();
                }
            }
        });

        findViewById(R.id.txn_forgot_pin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wait) {
                    UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
                } else if (AppStatusChecker.checkAppAccess(activity)) {

                    // The timer is stopped so it cannot close this screen while the user is on the
                    // forgot-PIN screen. Nothing shown here restarts it on return.
                    stopInactivityCancel();

                    Intent forgotPwdIntent = new Intent(WibmoLogin.this, ForgotPwdActivity.class);

                    startActivity(forgotPwdIntent);
                }
            }
        });
        // Cache downloads are queued only when a network is available. Without one, the user is
        // only warned.
        if (!UiUtils.isNetworkAvailable(this)) {
            UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
        } else {
            CacheService.enqueueDownload(this, "DownloadSalt");
            CacheService.enqueueDownload(this, "DownloadPrograms");
        }

        Bugsnag.setUser("userId", userName, UserSession.getFullName(activity));
        Bugsnag.setReleaseStage(getString(R.string.product_mode));

        // The null guard keeps a second updateUI call from starting a second timer.
        if (inactivityCancelRx == null)
            setupInactivityCancel();

        // Device info and location tracking start here only if the permissions were already
        // granted. Requests for them are made from loginKeyPressed.
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            DeviceInfo2.getDeviceInfo(this);

        if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            LocationTracker.toggleTracking(this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
        // Request 10 is the phone-state request from loginKeyPressed. Granting it only collects
        // device info, so the user must press login again. A denial shows the settings snackbar.
        if (requestCode == 10) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                DeviceInfo2.getDeviceInfo(this);
            } else {
                PermissionUtils.showSettingsSnackbar(this, getString(R.string.phone_state_permission_missing_msg));
            }
        }
        // Request 11 is the location request. A grant starts tracking and resumes the login at
        // once. A denial does nothing.
        if (requestCode == 11) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LocationTracker.toggleTracking(this);
                loginKeyPressed();
            }
        }
    }

    private void handleCancel() {

        // The dialog cannot be dismissed from outside, so the user must answer yes or no. Yes
        // stops the timer and returns the abort result.
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(com.telrovan.R.string.confirm_cancel)).setCancelable(false)
                    .setPositiveButton(getString(com.telrovan.R.string.label_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    stopInactivityCancel();
                                    sendAbort();
                                }
                            }).setNegativeButton(getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // ignored
                    }
                }
            });
            Dialog alert = builder.create();
            try {
                // If the dialog cannot be shown, the error is reported and the screen aborts at
                // once, so the caller still receives a result.
                alert.show();
            } catch (Throwable e) {
                Bugsnag.notify(e);
                stopInactivityCancel();
                sendAbort();
            }
        }
    }

    private void setupInactivityCancel() {
        inactivityCancelRx = new TimeoutTimer(this);
        // The timer calls this runnable to finish the screen with the timeout result.
        inactivityCancelRx.onTimeout = new Runnable() {
            @Override
            public void run() {
                sendTimeout();
            }
        };

        // start may return null. In that case nothing is added, and stopInactivityCancel does
        // nothing.
        subscriptionTimer = inactivityCancelRx.start();
        if (subscriptionTimer != null) {
            compositeSubscription.add(subscriptionTimer);
        }
    }

    private void stopInactivityCancel() {

        if (subscriptionTimer != null) {
            compositeSubscription.remove(subscriptionTimer);
            subscriptionTimer.unsubscribe();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Validates the PIN, makes sure the needed permissions are settled, and then hands the PIN to
     * LoginTask. Any early return leaves the entered PIN in the field.
     */
    public void loginKeyPressed() {

        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
            return;
        } else {
            if (pintEditText.getText() == null) {
                UiUtils.showLongToast(this, getString(R.string.error_enter_pin));
                return;
            } else {
                String pin = pintEditText.getText().toString();
                if (pin == null || pin.length() == 0) {
                    UiUtils.showLongToast(this, getString(R.string.error_enter_pin));
                    return;
                } else {
                    // Lengths from 3 to 12 pass. For example, "12" is rejected, while "123" and a
                    // 12-digit PIN are accepted.
                    if (pin.length() < 3 || pin.length() > 12) {
                        UiUtils.showLongToast(this, getString(R.string.error_enter_valid_pin));
                        return;
                    }
                }


                final Activity activity = this;

                // Phone state is required. Without it, the method returns after requesting it,
                // with a rationale dialog first when Android says one is due, so the login does
                // not run.
                if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_STATE))
                        PermissionUtils.showDialogThen(activity, getString(R.string.phone_state_permission_rationale),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
                                    }
                                });
                    else
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 10);
                    return;
                }
                // When consumeFirstPrompt returns true and Android says no rationale is due, a
                // dialog leads to request 11, whose grant re-enters this method. In every other
                // case the login goes ahead without location.
                if (PermissionUtils.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    if (PermissionUtils.consumeFirstPrompt(activity, getString(R.string.location_login_permission_rationale)))
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            PermissionUtils.showDialogThen(activity, getString(R.string.location_login_permission_rationale),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 11);
                                        }
                                    });
                            return;
                        }
                }
                // The field is cleared before the login starts. Request code 24673 is the one
                // onActivityResult matches to pass the result back to the caller.
                pintEditText.setText("");
                loginRx = new LoginTask(this);
                loginRx.callbackClass = null;
                loginRx.extras = this.extras;
                loginRx.data = this.intentData;
                loginRx.requestCode = 24673;

                UiUtils.hideKeyboard(this);

                // The timer is stopped once a login starts, so a slow login cannot be cut off by a
                // timeout.
                stopInactivityCancel();

                // The login may return null, and then nothing is tracked for onDestroy to end.
                CompositeSubscription sub = loginRx.login(pin);
                if (sub != null) {
                    compositeSubscription.add(sub);
                }
            }
        }
    }

    private void sendAbort() {
        // Code 204 marks a user abort, and the caller sees it as RESULT_CANCELED with ResCode and
        // ResDesc extras.
        sendAbort("204", "User Abort");
    }

    private void sendAbort(String code, String desc) {
        Intent retValues = new Intent();
        retValues.putExtra("ResCode", code);
        retValues.putExtra("ResDesc", desc);
        setResult(Activity.RESULT_CANCELED, retValues);
        finish();
    }

    private void sendTimeout() {
        Intent retValues = new Intent();
        // Code 203 tells the caller that the inactivity timer fired. It uses the same extras as an
        // abort.
        retValues.putExtra("ResCode", "203");
        retValues.putExtra("ResDesc", "User Timeout");
        setResult(Activity.RESULT_CANCELED, retValues);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back behaves like the cancel button: it is blocked while waiting, and otherwise asks for
        // confirmation before aborting.
        if (wait) {
            UiUtils.showLongToast(context, getString(R.string.label_progress_wait));
            return;
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(com.telrovan.R.string.confirm_cancel)).setCancelable(false)
                    .setPositiveButton(getString(com.telrovan.R.string.label_yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    stopInactivityCancel();
                                    sendAbort();
                                }
                            }).setNegativeButton(getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        if (dialog != null)
                            dialog.dismiss();
                    } catch (IllegalArgumentException e) {
                        // ignored
                    }
                }
            });
            Dialog alert = builder.create();
            try {
                alert.show();
            } catch (Throwable e) {
                Bugsnag.notify(e);
                stopInactivityCancel();
                sendAbort();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A first-login result without data falls to the else branch and closes the screen without
        // setting a result, because its code is not 24673.
        if (requestCode == 24674 && data != null) {
            if (UserSession.getCountryCode(context) == null) {
                // A default country is stored when none exists, so the footer built by updateUI
                // has a code.
                UserSession.setCountryCode(getActivity(), getString(R.string.default_country_instance));
            }
            // With this second updateUI call the form is built, and the inactivity timer starts
            // for the first time.
            updateUI(data.getExtras().getString("username"), getActivity());
        } else {
            // Only the result of the login started by this screen is passed back to the caller. It
            // carries the code and the returned data. Any other result just closes the screen.
            if (requestCode == 24673)
                setResult(resultCode, data);
            stopInactivityCancel();
            finish();
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Ending the composite stops the timer and any running login subscription together with
        // the screen.
        if (compositeSubscription != null)
            compositeSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void showWait(boolean wait) {
        this.wait = wait;
        // While waiting, the PIN field is hidden and the login button shows a wait label. The else
        // branch restores both and releases the orientation lock taken here.
        if (wait) {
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
        // Only the change from 0 to 1 shows the busy state. After two starts and one stop the
        // count is 1, so the busy state stays on.
        if (waitCount.incrementAndGet() == 1)
            showWait(true);
    }

    @Override
    public void stopWait() {
        // Only the drop to 0 hides the busy state, so a nested stop cannot re-enable input early.
        if (waitCount.decrementAndGet() == 0)
            showWait(false);
    }
}
