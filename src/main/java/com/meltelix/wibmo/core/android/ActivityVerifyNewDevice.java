/*
 * Runs the new-device verification screen. It reads the pending request from the session, asks the
 * server to send a verification code, and lets the user type that code, pick it from the SMS
 * inbox, or have it filled in from an incoming SMS. On submit, the login call runs on an IO thread
 * and records a pass or fail event. Back on the main thread, the screen then opens bank selection,
 * fetches the profile photo and routes onward, or shows an error. If the session holds no request,
 * onCreate closes the screen at once. A nonzero requestCode makes the screen answer its caller: a
 * timeout or a confirmed back press ends it with a cancelled result that carries a code and a
 * description.
 */
package com.meltelix.wibmo.core.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.handler.TimeoutTimer;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.IncomingSmsReceiver;
import com.meltelix.wibmo.core.android.util.OtpSmsReader;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsAction;
import com.meltelix.wibmo.core.pojo.UserProfile;
import com.meltelix.wibmo.core.pojo.VerifyNewDeviceReq;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SelectWibmoBankActivity;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.sdk.inapp.InAppUtil;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Relies on inherited members it does not declare: activity, activityContainer,
 * compositeSubscription, programId, useDialogForWait, startWait, stopWait and logd.
 */
public class ActivityVerifyNewDevice extends WibmoNonLoggedinActivity {

    /**
     * Zero means a normal launch, which is also the default when the extra is missing. Any other
     * value turns on the timeout and the back-press confirmation, and is reused as the request
     * code when bank selection is started.
     */
    int requestCode = 0;
    /**
     * Destination class read from the "callback" extra and handed to LoginRouter after a
     * successful login; it stays null when the launch had no extras.
     */
    Class callback = null;
    /**
     * Launch extras. They are forwarded to bank selection and to post-login routing, and proceed()
     * creates them if they are null so it can add the skip-phone flag.
     */
    Bundle extras = null;
    /**
     * Data URI of the launching intent, copied onto the bank-selection intent and passed to
     * post-login routing.
     */
    Uri dataUri = null;
    /**
     * Pending request taken from UserSession. It supplies the temporary login token used to ask
     * for a code, and each submit fills in the typed token, the device name and the trust choice.
     */
    private VerifyNewDeviceReq verifyReq = null;
    private IntentFilter intentFilter;
    /**
     * Recreated on every onResume when automatic message reading is enabled and READ_SMS is
     * granted; each received message is passed to runAction.
     */
    private SmsAction smsAction = null;
    /**
     * Registered in onResume and unregistered in onPause under the same preference and permission
     * checks.
     */
    private IncomingSmsReceiver smsReceiver = null;
    /**
     * Created at most once, and only when requestCode is nonzero; its subscription is kept in
     * timeoutSubscription so cancelTimeout can stop it.
     */
    private TimeoutTimer timeoutTimer;
    /**
     * Root view that onPause hides and onResume shows again.
     */
    private View container = null;
    /**
     * Code input. The inbox reader and the incoming-SMS action both write into it and place the
     * cursor after the text.
     */
    private EditText otpField;
    private Subscription timeoutSubscription = null;
    /**
     * These fields are filled by ButterKnife.bind in onCreate. In the binding, shieldIcon,
     * dvcLayout and readDVCNew are optional and can be null when the inflated layout lacks them.
     */
    @BindView(R.id.main_resendsms_button)
    TextView resendOTP;
    @BindView(R.id.shield_icon)
    ImageView shieldIcon;
    @BindView(R.id.resend_dvc_help)
    TextView resendOTPHelp;
    @BindView(R.id.dvc_req_layout)
    LinearLayout dvcLayout;
    @BindView(R.id.main_readsms_button_new)
    TextView readDVCNew;
    @BindView(R.id.main_readsms_button)
    TextView pickFrmInbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InAppUtil.addBreadCrumb("5");
        extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.keySet() != null) logd("Intent extras: " + extras.keySet().iterator());
            callback = (Class) extras.getSerializable("callback");
            dataUri = this.getIntent().getData();
            // Defaults to 0 when the extra is absent, which selects the plain, non-caller
            // behaviour.
            requestCode = extras.getInt("requestCode", 0);
        }
        logd("requestCode: " + requestCode);
        doOnCreatePreChecks();
        logd("Device Name : " + DeviceInfo2.getDeviceInfo(activity).describe());
        // An integer resource picks the layout. A value of 1 uses activity_verify_device with the
        // default action bar; any other value uses the v1a2 layout and also sets an explicit
        // title.
        final int forgotPwdUiVar_c = getResources().getInteger(R.integer.ui_var_forgotpwd);
        if (forgotPwdUiVar_c == 1) {
            setContentView(R.layout.activity_verify_device);
            initCustomActionBar(false, true);
        } else {
            setContentView(R.layout.activity_verify_device_v1a2);
            initCustomActionBar(false, true);
            setActionBarTitle(getString(R.string.title_activity_verifydevice));
        }
        // Kept so onPause and onResume can toggle the visibility of the whole screen.
        container = activityContainer;
        // Must follow setContentView so the bound views exist; a required view missing from the
        // layout makes binding throw.
        ButterKnife.bind(this);
        // Shared by the inbox buttons. Without READ_SMS it only asks for the permission. With it,
        // it scans the inbox and either fills the code field or shows a not-found toast.
        View.OnClickListener otpReadListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PermissionUtils.hasReadSmsPermission(activity))
                    requestSmsPermission();
                else {
                    String otpVal = OtpSmsReader.readOtpFromInbox(activity);
                    if (otpVal == null)
                        UiUtils
                                .showLongToast(activity, getString(R.string.label_could_not_find_any_otp_in_inbox));
                    else {
                        otpField.setText(otpVal);
                        otpField.setSelection(otpField.getText().length());
                    }
                }

            }
        };
        // Only the first layout variant, with the shield feature turned off, shows the separate
        // request layout. It then hides the shield icon, the help text and the older inbox button,
        // and attaches the inbox reader to the newer button.
        if (forgotPwdUiVar_c == 1 && !getResources().getBoolean(R.bool.enable_mvc_dvc_shield)) {
            dvcLayout.setVisibility(View.VISIBLE);
            shieldIcon.setVisibility(View.GONE);
            resendOTPHelp.setVisibility(View.GONE);
            pickFrmInbox.setVisibility(View.GONE);
            readDVCNew.setOnClickListener(otpReadListener);
        }

        // Resend asks for confirmation first: Yes requests a new code and No only dismisses. If
        // the dialog cannot be shown, the error is reported and a code is requested anyway, so the
        // user still receives one.
        View.OnClickListener resendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.confirm_resend_dvc))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestDeviceVerification();
                            }
                        })
                        .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (dialog != null) {
                                    try {
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException iae) {
                                        logd("Error: " + iae);
                                    }
                                }
                                return;
                            }
                        });
                final Dialog alert = builder.create();
                try {
                    alert.show();
                } catch (Throwable t) {
                    logd("Error: " + t);
                    Bugsnag.notify(t);
                    // dialog show problem, move on
                    requestDeviceVerification();
                }
            }
        };

        // The shield icon gets this same listener below, so either control can trigger a resend.
        resendOTP.setOnClickListener(resendListener);

        // Progress for this activity is rendered using AlertDialog
        useDialogForWait = true;

        // The base-class post-checks run after the layout is bound and the resend handler is
        // attached.
        doOnCreatePostChecks();

        // Looked up by id rather than bound. Both SMS paths write into this field.
        otpField = (EditText) findViewById(R.id.main_mbOtp_edit);

        // Attached in every layout variant, even where this view was hidden above.
        pickFrmInbox.setOnClickListener(otpReadListener);

        ((ImageView) findViewById(R.id.shield_icon)).setOnClickListener(resendListener);

        // The request is left in the session by the preceding login step; without it there is no
        // token to verify.
        verifyReq = UserSession.getVerifyNewDeviceReq();

        if (verifyReq == null) // Cannot work with the missing information
            finish();
        else {

            // Submit handler. An empty entry shows a toast and stops. Otherwise the trust checkbox
            // value is copied in and the login runs off the main thread while a wait dialog is
            // shown.
            Button statusBtn = (Button) findViewById(R.id.main_btnLogin);
            UiUtils.styleButton(activity, statusBtn);
            statusBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditText tv = (EditText) findViewById(R.id.main_mbOtp_edit);
                    // verifyReq is updated in place on every tap, so each submit overwrites the
                    // token, device name and trust flag set by the previous one.
                    verifyReq.setDeviceVerificationToken(tv.getText().toString());
                    verifyReq.setDeviceName(DeviceInfo2.getDeviceInfo(activity).describe());
                    // Only a zero-length entry is rejected; an entry made only of spaces is sent
                    // as the token.
                    if (verifyReq.getDeviceVerificationToken().length() == 0) {
                        UiUtils.showLongToast(activity, getString(R.string.label_dvc_blank));
                    } else {
                        CheckBox cbx = (CheckBox) findViewById(R.id.check_device_trust);
                        verifyReq.setTrustDevice(cbx.isChecked());
                        // Final copy so the background callback can capture the request.
                        final VerifyNewDeviceReq req = verifyReq;
                        startWait();
                        // call() runs on an IO thread, and the observer's methods are delivered on
                        // the main thread.
                        final Subscription mPostLoginFromNewDeviceSubscription =
                                Observable.create(
                                        new Observable.OnSubscribe<Map<String, Object>>() {
                                            @Override
                                            public void call(Subscriber<? super Map<String, Object>> subscriber) {
                                                boolean postLoginFlag = false;
                                                boolean selectBank = false;
                                                try {
                                                    // True means the server accepted the token. Only
                                                    // then does bank-account resolution run, and its
                                                    // result decides whether bank selection must be
                                                    // shown.
                                                    postLoginFlag = WibmoApi.loginFromNewDevice(ActivityVerifyNewDevice.this, programId, req);

                                                    // A non-transaction DVC event records Pass or
                                                    // Failed. If the login call throws, no event is
                                                    // queued and the error goes to onError.
                                                    WibmoEvent event = new WibmoEvent();
                                                    event.setEventType(WibmoEvent.TYPE_NON_TXN);
                                                    if (postLoginFlag) {
                                                        event.setStatus("Pass");
                                                        selectBank = UserSession.resolveBankAccount(ActivityVerifyNewDevice.this);
                                                    } else {
                                                        event.setStatus("Failed");
                                                    }
                                                    WibmoEventService.enqueueEvent(getApplicationContext(), "DVC", event);
                                                    // Both flags reach the main thread in one map under
                                                    // fixed keys that onNext reads back. For example,
                                                    // {loginFlag=true, selectBank=false} leads to the
                                                    // photo fetch and routing, and {loginFlag=false,
                                                    // selectBank=false} leads to the auth-failed alert.
                                                    Map<String, Object> mapRetval = new HashMap<>();
                                                    mapRetval.put("loginFlag", postLoginFlag);
                                                    mapRetval.put("selectBank", selectBank);
                                                    subscriber.onNext(mapRetval);
                                                } catch (Throwable e) {
                                                    subscriber.onError(e);
                                                } finally {
                                                    subscriber.onCompleted();
                                                }
                                            }
                                        }
                                ).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<Map<String, Object>>() {

                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                stopWait();
                                                logd("Error: " + e);
                                                Runnable retryOperation = null;
                                                if (e instanceof WibmoException) {
                                                    if (((WibmoException) e).retryable) {
                                                        retryOperation = new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (UserSession.isLoggedIn() && UserSession.getUserId() != null)
                                                                    UiUtils.logoutNow(ActivityVerifyNewDevice.this);
                                                                finish();
                                                                UiUtils.goToLogin(ActivityVerifyNewDevice.this);
                                                            }
                                                        };
                                                    }
                                                    UiUtils.showAlert(ActivityVerifyNewDevice.this, e.getMessage(), retryOperation);
                                                } else {
                                                    UiUtils.handleError(ActivityVerifyNewDevice.this, e, false);
                                                }
                                            }

                                            @Override
                                            public void onNext(Map<String, Object> res) {
                                                logd("postLoginFromNewDevice onNext " + res);
                                                boolean selectBank = (boolean) res.get("selectBank");
                                                boolean postLoginFlag = (boolean) res.get("loginFlag");
                                                try {
                                                    // Bank selection takes priority over routing. Extras
                                                    // and data URI are forwarded, the activity is
                                                    // started with this screen's requestCode, and its
                                                    // result is handled in onActivityResult.
                                                    if (selectBank) {
                                                        Intent intent = new Intent(ActivityVerifyNewDevice.this, SelectWibmoBankActivity.class);
                                                        intent.putExtra("caller", "LoginActivity");
                                                        if (extras != null) {
                                                            logd("Extras O KeySet: " + extras.keySet());
                                                            intent.putExtras(extras);
                                                        }
                                                        if (dataUri != null) {
                                                            intent.setData(dataUri);
                                                        }
                                                        startActivityForResult(intent, requestCode);
                                                        // The return still runs the finally block, so the
                                                        // wait dialog is stopped on this path too.
                                                        return;
                                                    }
                                                    // The profile photo is fetched in the background
                                                    // only when a picture key is set and is not the text
                                                    // "null". Success and failure of the fetch both lead
                                                    // to the same routing.
                                                    if (postLoginFlag) {
                                                        final Subscription fetchUserPhotoAndProceedSubscription =
                                                                Observable.create(
                                                                        new Observable.OnSubscribe<Boolean>() {
                                                                            @Override
                                                                            public void call(Subscriber<? super Boolean> subscriber) {
                                                                                try {
                                                                                    if (UserProfile.getUserPicKey() != null && !UserProfile.getUserPicKey().equalsIgnoreCase("null"))
                                                                                        WibmoApi.fetchProfilePhoto(activity);
                                                                                    subscriber.onNext(new Boolean(true));
                                                                                } catch (Throwable e) {
                                                                                    logd("Error: " + e);
                                                                                    subscriber.onError(e);
                                                                                } finally {
                                                                                    subscriber.onCompleted();
                                                                                }

                                                                            }
                                                                        }
                                                                ).subscribeOn(Schedulers.io())
                                                                        .observeOn(AndroidSchedulers.mainThread())
                                                                        .subscribe(new Observer<Boolean>() {

                                                                               @Override
                                                                               public void onCompleted() {
                                                                               }

                                                                               // A failed photo fetch is not shown to the user;
                                                                               // routing continues just as on success.
                                                                               @Override
                                                                               public void onError(Throwable e) {
                                                                                   proceed(Boolean.valueOf(true));
                                                                               }

                                                                               @Override
                                                                               public void onNext(Boolean b) {
                                                                                   proceed(b);
                                                                               }

                                                                               // Adds SKIP_VERIFY_PHONE to the extras, creating
                                                                               // them if the launch had none, then hands extras,
                                                                               // URI, callback and requestCode to LoginRouter.
                                                                               private void proceed(Boolean normalFlow) {
                                                                                   if (extras == null) extras = new Bundle();
                                                                                   extras.putBoolean("SKIP_VERIFY_PHONE", true);
                                                                                   LoginRouter.navigateAfterLogin(activity, extras, dataUri, callback, requestCode);
                                                                               }
                                                                           }
                                                                );
                                                        // Held with the activity's other subscriptions in
                                                        // the inherited composite.
                                                        compositeSubscription.add(fetchUserPhotoAndProceedSubscription);
                                                    } else {
                                                        // The server rejected the token, so the user stays
                                                        // on this screen and can try again.
                                                        UiUtils.showAlert(ActivityVerifyNewDevice.this, getString(R.string.error_auth_failed));
                                                    }
                                                } finally {
                                                    // Runs on every branch. The wait dialog closes even
                                                    // though the photo fetch may still be running.
                                                    stopWait();
                                                }
                                            }
                                        });
                        if (mPostLoginFromNewDeviceSubscription != null)
                            compositeSubscription.add(mPostLoginFromNewDeviceSubscription);
                    }
                }

            });
            // A code is requested automatically on open only when a SIM identifier can be read;
            // otherwise the user must tap resend.
            if ((DeviceInfo2.getDeviceInfo(this)).getSimId(this, false) != null)
                requestDeviceVerification();

            // An Attempt event is queued each time the screen opens with a pending request, ahead
            // of the Pass or Failed event from submission.
            WibmoEvent event = new WibmoEvent();
            event.setEventType(WibmoEvent.TYPE_ATTEMPT);
            event.setStatus("Attempt");
            WibmoEventService.enqueueEvent(getApplicationContext(), "DVC", event);
            doHouseKeeping();

            // READ_SMS is requested on open whatever the auto-read preference says; the inbox
            // buttons ask again if it was refused.
            requestSmsPermission();
            // The timeout is armed only for caller launches. When it expires, the caller gets
            // RESULT_CANCELED with ResCode "203" and a description, and the screen closes.
            if (requestCode != 0 && timeoutTimer == null) {
                timeoutTimer = new TimeoutTimer(this);
                timeoutTimer.onTimeout = new Runnable() {
                    @Override
                    public void run() {
                        Intent intentV2 = new Intent();
                        intentV2.putExtra("ResCode", "203");
                        intentV2.putExtra("ResDesc", "InAppPVC - User Timeout");
                        activity.setResult(RESULT_CANCELED, intentV2);
                        finish();
                    }
                };
                // start() may return null, in which case there is nothing to track or cancel.
                timeoutSubscription = timeoutTimer.start();
                if (timeoutSubscription != null) {
                    compositeSubscription.add(timeoutSubscription);
                }
            }
        }
    }

    /**
     * Does nothing when READ_SMS is already granted. Otherwise it shows the rationale dialog first
     * when the system says one is due, then requests the permission with code 14, whose answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestSmsPermission() {
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS)) {
                PermissionUtils.showDialogThen(activity, getString(R.string.sms_read_permission_rationale), new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 14);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 14);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 14) {
            if (grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.sms_read_permission_rationale));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Asks the server to send a verification code, using the temporary login token from verifyReq
     * and the program id from BankLogoHelper. verifyReq must be non-null because its token is read
     * inside call(). Errors are handled the same way as in the submit flow.
     */
    private void requestDeviceVerification() {
        final VerifyNewDeviceReq req = verifyReq;
        startWait();
        final Subscription requestDvcSubscription =
                Observable.create(
                        new Observable.OnSubscribe<Boolean>() {
                            @Override
                            public void call(Subscriber<? super Boolean> subscriber) {
                                boolean dvcAccepted = false;
                                try {
                                    String pgmId = BankLogoHelper.resolveProgramId(ActivityVerifyNewDevice.this);
                                    String tempLoginToken = req.getTempLoginToken();
                                    dvcAccepted = WibmoApi.requestDeviceVerification(ActivityVerifyNewDevice.this, tempLoginToken, pgmId);
                                    subscriber.onNext(dvcAccepted);
                                } catch (Exception e) {
                                    subscriber.onError(e);
                                } finally {
                                    subscriber.onCompleted();
                                }
                            }
                        }
                ).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                stopWait();
                                logd("Error: " + e);
                                Runnable retryOperation = null;
                                if (e instanceof WibmoException) {
                                    if (((WibmoException) e).retryable) {
                                        retryOperation = new Runnable() {
                                            @Override
                                            public void run() {
                                                if (UserSession.isLoggedIn() && UserSession.getUserId() != null)
                                                    UiUtils.logoutNow(ActivityVerifyNewDevice.this);
                                                finish();
                                                UiUtils.goToLogin(ActivityVerifyNewDevice.this);
                                            }
                                        };
                                    }
                                    UiUtils.showAlert(ActivityVerifyNewDevice.this, e.getMessage(), retryOperation);
                                } else {
                                    UiUtils.handleError(ActivityVerifyNewDevice.this, e, false);
                                }
                            }

                            @Override
                            public void onNext(Boolean dvcAccepted) {
                                // A false answer from the server is only logged; the user sees no
                                // message for either result.
                                stopWait();
                                logd("ReqDvcTask onNext " + dvcAccepted);
                            }
                        });
        if (requestDvcSubscription != null) compositeSubscription.add(requestDvcSubscription);
    }

    /**
     * Stops the pending timeout, if one was armed, so it cannot deliver its own cancelled result
     * after this screen has already chosen one.
     */
    private void cancelTimeout() {
        if (timeoutSubscription != null) {
            compositeSubscription.remove(timeoutSubscription);
            timeoutSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        if (requestCode == 0)
            UiUtils.goToLogin(activity);
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(com.telrovan.R.string.confirm_cancel))
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cancelTimeout();
                            finishWithResult("204", "InAppDVC - Back press");
                        }
                    })
                    .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (dialog != null) {
                                try {
                                    dialog.dismiss();
                                } catch (IllegalArgumentException iae) {
                                    // dialog dismiss problem, move on
                                    logd("Error: " + iae);
                                }
                            }
                            return;
                        }
                    });
            final Dialog alert = builder.create();
            try {
                alert.show();
            } catch (Throwable t) {
                // dialog show problem, move on
                logd("Error: " + t);
                Bugsnag.notify(t);
                cancelTimeout();
                finishWithResult("204", "InAppDVC - Back press");
            }
        }
    }

    /**
     * Cancels the timeout first so only this result reaches the caller, then returns
     * RESULT_CANCELED with the given code and description as extras and closes.
     */
    private void finishWithResult(String ResCode, String ResDesc) {
        cancelTimeout();
        Intent intent = new Intent();
        intent.putExtra("ResCode", ResCode);
        intent.putExtra("ResDesc", ResDesc);
        activity.setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onPause() {
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this) && smsReceiver != null)
            unregisterReceiver(smsReceiver);
        container.setVisibility(View.INVISIBLE);
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
            smsAction = new SmsAction() {
                @Override
                public void runAction() {
                    String otpVal = OtpSmsReader.extractOtp(getMessage());
                    if (otpVal == null)
                        UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_could_not_find_dvc));
                    else {
                        otpField.setText(otpVal);
                        otpField.setSelection(otpField.getText().length());
                    }
                }
            };
            smsReceiver = new IncomingSmsReceiver(smsAction);
            intentFilter = new IntentFilter();
            // The standard broadcast action delivered for each incoming SMS.
            intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsReceiver, intentFilter);
        }
        container.setVisibility(View.VISIBLE);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.only_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == android.R.id.home) {
            handled = true;
            if (requestCode == 0)
                UiUtils.goToLogin(activity);
            else
                onBackPressed();
        } else {
            handled = CoreHelper.handleMenuItem(item, this) || super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logd("requestCode: " + requestCode + "; resultCode: " + resultCode);
        if (requestCode == 24671 || requestCode == 24672) {
            setResult(resultCode, data);
            finish();
        }
    }

}
