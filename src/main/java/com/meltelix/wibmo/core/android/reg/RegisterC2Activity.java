/*
 * Runs the second step of user registration: it reads a RegistrationReqBean from the launching
 * intent, collects the mobile verification code and the trust-device choice, and submits the
 * registration. The code can be typed, read from the SMS inbox on request once READ_SMS is
 * granted, or filled from an incoming SMS by a receiver that onResume registers and onPause
 * unregisters. The resend and register requests run on a new thread through RxJava and report back
 * on the main thread. Each one sits between startWait and stopWait, and its subscription is kept
 * in compositeSubscription. On success the session is switched to the new mobile number and
 * RegisterDoneActivity is started with the same bean.
 */
package com.meltelix.wibmo.core.android.reg;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.DocShellActivity;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.IncomingSmsReceiver;
import com.meltelix.wibmo.core.android.util.OtpSmsReader;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsAction;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.RegistrationReqBean;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.core.pojo.WibmoRSAKeyInfo;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;
import com.meltelix.wibmo.util.TextEditor;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Works only with a bean passed in the intent; without one, onCreate finishes the activity right
 * after wiring the views.
 */
public class RegisterC2Activity extends WibmoNonLoggedinActivity {

    /**
     * Stays null until onCreate reads it from the intent extras. The click handlers dereference it
     * directly, and the register button writes the OTP and trust flag into it before sending it.
     */
    private RegistrationReqBean registrationBean = null;

    /**
     * These view fields are package-private so the companion binding class can assign them when
     * ButterKnife.bind runs in onCreate.
     */
    @BindView(R.id.main_mbOtp_edit)
    TextEditor otpText;

    @BindView(R.id.main_tnc_view)
    TextView tncText;

    @BindView(R.id.main_pp_view)
    TextView ppText;

    @BindView(R.id.main_foother_tnc_title)
    TextView footerTitle;

    @BindView(R.id.main_readsms_button)
    TextView pickFrmInbox;

    @BindView(R.id.main_re_req_sms_button)
    TextView reReqMVC;

    @BindView(R.id.main_btnReg)
    Button loginBtn;

    @BindView(R.id.check_device_trust)
    CheckBox trustDeviceCB;

    @BindView(R.id.pci_logo)
    ImageView banklogo;

    @BindView(R.id.main_title)
    TextView headingTextView;

    /**
     * A new listener, receiver and filter are built on every onResume in which auto-receive is
     * enabled and READ_SMS is held. smsReceiver is the instance onPause later unregisters.
     */
    private SmsAction smsListener = null;
    private IncomingSmsReceiver smsReceiver = null;
    private IntentFilter smsFilter;


    @Override
    protected void onPause() {
        // The same two conditions guard the unregister, but either may have changed since
        // onResume. The catch swallows any failure, such as unregistering a receiver that was
        // never registered.
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
            try {
                if (smsReceiver != null)
                    unregisterReceiver(smsReceiver);
            } catch (Throwable t) {
            }
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
            // Runs for each SMS the receiver passes on: it extracts an OTP from the message text,
            // shows a toast when none is found, or fills the field otherwise.
            smsListener = new SmsAction() {
                @Override
                public void runAction() {
                    String otp = OtpSmsReader.extractOtp(getMessage());
                    if (otp == null) {
                        UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_could_not_find_any_otp_in_inbox));
                    } else {
                        otpText.setText(otp);
                        // Moving the cursor to the end lets further typing append to the filled
                        // code instead of inserting before it.
                        otpText.setSelection(otpText.getText().length());
                    }
                }
            };
            smsReceiver = new IncomingSmsReceiver(smsListener);
            smsFilter = new IntentFilter();
            // Listens for the platform's incoming-SMS broadcast action.
            smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsReceiver, smsFilter);
        }
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDialogForWait = true;

        doOnCreatePreChecks();
        doOnCreatePostChecks();

        // The resource integer picks the layout and header: 1 gives activity_register_c2 with a
        // step-2-of-2 subtitle, and any other value gives activity_register_c2v2 with a title.
        // Each layout must hold every bound id, because the binding requires all of them.
        int variType=getResources().getInteger(R.integer.user_register_var);
        if (variType == 1) {
            setContentView(R.layout.activity_register_c2);
        }else {
            setContentView(R.layout.activity_register_c2v2);
        }
        // Must follow setContentView, since the views are looked up in the content just set.
        ButterKnife.bind(this);
        initCustomActionBar(false, true);
        if (variType == 1) {
            setActionBarSubTitle(getString(R.string.label_step_2_of_2));
        }else{
            setActionBarTitle(getString(R.string.title_activity_register_c2));
        }


        Bundle b = getIntent().getExtras();
        if (b != null)
            new StringBuilder("Intent extras: ").append(b.keySet());
        // The bean is read under the key "RegistrationReqBean", the same key used when it is
        // passed on to RegisterDoneActivity.
        if (b != null)
            registrationBean = (RegistrationReqBean) b.getSerializable("RegistrationReqBean");

        // Opens DocShellActivity with a title and a terms URL derived from the bean's program, so
        // it depends on the bean being present.
        tncText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterC2Activity.this.activity, DocShellActivity.class);
                intent.putExtra("title", getString(R.string.label_terms_of_service));
                intent.putExtra("urlToLoad", CoreHelper.getTncUrl(RegisterC2Activity.this.activity,
                        registrationBean.getWibmoProgram()));
                RegisterC2Activity.this.startActivity(intent);
            }
        });

        // When the privacy-policy flag is off, the link is hidden and the footer text is replaced
        // with the footer_tnc_register string.
        if (getResources().getBoolean(R.bool.enable_privacy_policy)) {
            ppText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RegisterC2Activity.this.activity, DocShellActivity.class);
                    intent.putExtra("title", getString(R.string.label_privacy_policy));
                    intent.putExtra("urlToLoad", CoreHelper.getPrivacyPolicyUrl(RegisterC2Activity.this.activity,
                            registrationBean.getWibmoProgram()));
                    RegisterC2Activity.this.startActivity(intent);
                }
            });
        } else {
            ppText.setVisibility(View.GONE);
            footerTitle.setText(getString(R.string.footer_tnc_register));
        }

        pickFrmInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, the tap only asks for READ_SMS, using request code 14,
                // which onRequestPermissionsResult matches. The inbox is not read after a grant,
                // so the user must tap again.
                if (!PermissionUtils.hasReadSmsPermission(activity)) {
                    // The request is made only when PermissionUtils.checkPermission also reports
                    // the permission as not granted.
                    if (PermissionUtils.checkPermission(activity, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        // Android returns true here after an earlier denial without "don't ask
                        // again", so the rationale dialog is shown first and runs the request when
                        // dismissed.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_SMS)) {
                            PermissionUtils.showDialogThen(activity,
                                    getString(R.string.sms_read_permission_rationale),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityCompat.requestPermissions(activity,
                                                    new String[]{android.Manifest.permission.READ_SMS}, 14);
                                        }
                                    });
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{android.Manifest.permission.READ_SMS}, 14);
                        }
                    }
                } else {
                    // readOtpFromInbox yields null when no code is found, which leads to the toast
                    // instead of filling the field.
                    String otp = OtpSmsReader.readOtpFromInbox(activity);
                    if (otp == null) {
                        UiUtils.showLongToast(activity, getString(R.string.label_could_not_find_any_otp_in_inbox));
                    } else {
                        otpText.setText(otp);
                        otpText.setSelection(otpText.getText().length());
                    }
                }
            }
        });

        // Asks for confirmation before resending the code. Yes starts the background request, and
        // No only dismisses the dialog.
        reReqMVC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.confirm_resend_mvc))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Each startWait is closed by stopWait in onNext or onError of the
                                // observer below.
                                startWait();

                                // Sends the bean's mobile number and program to requestMobileOtp
                                // off the main thread and emits its boolean result. The observer
                                // ignores that value and only stops the wait, so a false result
                                // shows nothing.
                                Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(Subscriber<? super Boolean> subscriber) {
                                        try {
                                            boolean result = false;
                                            String emailId = registrationBean.getMobile();
                                            String mobileNo = registrationBean.getEmailID();
                                            result = WibmoApi.requestMobileOtp(RegisterC2Activity.this,
                                                    emailId, registrationBean.getWibmoProgram());
                                            subscriber.onNext(new Boolean(result));
                                        } catch (Exception e) {
                                            subscriber.onError(e);
                                        } finally {
                                            // onCompleted runs even after onError, but the
                                            // observer's onCompleted is empty, so only onNext or
                                            // onError affect the screen.
                                            subscriber.onCompleted();
                                        }

                                    }
                                })
                                        .subscribeOn(Schedulers.newThread())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<Boolean>() {
                                            @Override
                                            public void onNext(Boolean b) {
                                                stopWait();
                                            }

                                            @Override
                                            public void onCompleted() {
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                stopWait();
                                                UiUtils.handleError(RegisterC2Activity.this, e);
                                            }
                                        });
                                // Keeps the subscription in the same compositeSubscription used by
                                // the register request.
                                if (s != null) {
                                    compositeSubscription.add(s);
                                }
                            }
                        })
                        .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (dialog != null) {
                                    try {
                                        dialog.dismiss();
                                    } catch (IllegalArgumentException e) {
                                    }
                                }
                            }
                        });
                AlertDialog alert = builder.create();
                // If the dialog cannot be shown, the error is reported to Bugsnag and the resend
                // runs at once without confirmation, through the same pipeline as the Yes button.
                try {
                    alert.show();
                } catch (Throwable t) {
                    Bugsnag.notify(t);
                    startWait();
                    Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            try {
                                boolean result = false;
                                String emailId = registrationBean.getMobile();
                                String mobileNo = registrationBean.getEmailID();
                                result = WibmoApi.requestMobileOtp(RegisterC2Activity.this,
                                        emailId, registrationBean.getWibmoProgram());
                                subscriber.onNext(new Boolean(result));
                            } catch (Exception e) {
                                subscriber.onError(e);
                            } finally {
                                subscriber.onCompleted();
                            }

                        }
                    })
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onNext(Boolean b) {
                                    stopWait();
                                }

                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    stopWait();
                                    UiUtils.handleError(RegisterC2Activity.this, e);
                                }
                            });
                    if (s != null) {
                        compositeSubscription.add(s);
                    }
                }
            }
        });

        UiUtils.styleButton(activity, loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field text is copied into the bean first. An empty code shows a toast and
                // returns before any wait or network call.
                registrationBean.setMbOtp(otpText.getText().toString());
                if (registrationBean.getMbOtp().length() == 0) {
                    UiUtils.showLongToast(activity, getString(R.string.label_mobile_verification_code_blank));
                    return;
                }
                // The checkbox state travels with the bean, so it is also part of what
                // RegisterDoneActivity receives.
                registrationBean.setTrustDevice(trustDeviceCB.isChecked());
                startWait();
                // The background steps run in order: fetch the program's public key, register,
                // clear the session program id, then queue analytics events. The boolean from
                // registerUser is the emitted value.
                Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            WibmoRSAKeyInfo keyInfo = WibmoApi.fetchPublicKey(RegisterC2Activity.this, registrationBean.getWibmoProgram().getProgramId());
                            // A missing key becomes an exception, so the user sees an error
                            // through onError and registerUser is never called without a key.
                            if (keyInfo == null) {
                                throw new Exception("WibmoRSAKeyInfo was null!");
                            }
                            boolean result = WibmoApi.registerUser(RegisterC2Activity.this, registrationBean, keyInfo);

                            // The session program id is cleared after every completed registration
                            // call, whether it returned true or false.
                            UserSession.setProgramId(null);

                            // One non-transaction event carries four extras: referral code,
                            // mobile, device id and program id.
                            WibmoEvent wibmoEvent = new WibmoEvent();
                            wibmoEvent.setEventType(WibmoEvent.TYPE_NON_TXN);
                            final Map<String, Object> extraDat = new HashMap<String, Object>(4);
                            extraDat.put("ReferralCode", registrationBean.getReferralCode());
                            extraDat.put("RegMobileNumber", registrationBean.getMobile());
                            extraDat.put("DeviceID", DeviceInfo2.getDeviceInfo(RegisterC2Activity.this).deviceId);
                            extraDat.put("ProgramSelected", registrationBean.getWibmoProgram().getProgramId());
                            wibmoEvent.setExtraData(extraDat);

                            // A true result queues the same event twice, first as
                            // "Registration_S3" and then as "Registration", both with status Pass.
                            // False queues only "Registration" with status Failed.
                            if (result) {
                                wibmoEvent.setStatus("Pass");
                                WibmoEventService.enqueueEvent(getApplicationContext(), "Registration_S3", wibmoEvent);
                            } else {
                                wibmoEvent.setStatus("Failed");
                            }

                            WibmoEventService.enqueueEvent(getApplicationContext(), "Registration", wibmoEvent);

                            // An exception in any step, including event queuing, goes to onError,
                            // so no result is emitted.
                            subscriber.onNext(new Boolean(result));
                        } catch (Exception e) {
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }

                    }
                })
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onNext(Boolean b) {
                                stopWait();
                                // True switches the session to the registered mobile, clears that
                                // user's data, and opens RegisterDoneActivity with the bean in a
                                // cleared-top new task. False shows a generic alert and leaves the
                                // screen open for another try.
                                if (b) {
                                    UserSession.switchUser(RegisterC2Activity.this, registrationBean.getMobile());
                                    UserSession.clearUserData(RegisterC2Activity.this);
                                    Intent intent = new Intent(RegisterC2Activity.this, RegisterDoneActivity.class);
                                    intent.putExtra("RegistrationReqBean", registrationBean);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                } else {
                                    UiUtils.showAlert(RegisterC2Activity.this, getString(com.telrovan.R.string.error_generic_try_after_st));
                                }
                            }

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                stopWait();
                                UiUtils.handleError(RegisterC2Activity.this, e);
                            }
                        });
                if (s != null) {
                    compositeSubscription.add(s);
                }
            }
        });


        // A missing bean ends the activity. Otherwise the heading is filled by formatting
        // label_register_for with the program name, the footer logo is set, and doHouseKeeping
        // runs.
        if (registrationBean == null) {
            finish();
        } else {
            if (registrationBean == null) {
                finish();
            } else {
                WibmoProgram program = registrationBean.getWibmoProgram();
                headingTextView.setText(String.format(getString(R.string.label_register_for),
                        program.getProgramName()));
            }
            BankLogoHelper.setFooterLogo(getActivity(), banklogo, null);
            doHouseKeeping();
        }


    }


    /**
     * Back asks for confirmation, and only Yes performs the default back action. If the dialog
     * cannot be shown, the error is reported and the activity goes back without asking.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(activity.getString(com.telrovan.R.string.confirm_cancel))
                .setCancelable(false)
                .setPositiveButton(activity.getString(com.telrovan.R.string.label_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        RegisterC2Activity.super.onBackPressed();
                    }
                })
                .setNegativeButton(activity.getString(com.telrovan.R.string.label_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    }
                });
        AlertDialog alert = builder.create();
        try {
            alert.show();
        } catch (Throwable t) {
            Bugsnag.notify(t);
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 14 matches only the READ_SMS request from the inbox button. Other codes go to the
        // superclass.
        if (requestCode == 14) {
            // Only one permission was requested, so success means exactly one granted result. An
            // empty array, which Android returns when the request is interrupted, counts as a
            // denial and shows the settings snackbar.
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // granted: nothing more to do

            } else {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.sms_read_permission_rationale));
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Adds the only_about menu to this screen, and returning true makes the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.only_about, menu);
        return true;
    }

    /**
     * The home button returns to WelcomeActivityV2 and clears the activities above it. Other items
     * go to CoreHelper first and to the superclass only if CoreHelper does not handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            handled = true;
        } else {
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled)
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

}
