/*
 * Runs the first step of password recovery. The user enters a login ID, asks the server to send a
 * one-time code, and then has the code checked. requestOtp and submit each build a
 * ChangePinRequest from the screen fields and device data. Each runs its server call on an io
 * thread and handles the result on the main thread. A successful check passes the request to
 * ForgotPwdSQAActivity. The code can be typed, read from the SMS inbox on demand, or filled in by
 * an SMS receiver that lives between onResume and onPause. Both server calls need READ_PHONE_STATE
 * first, and the permission result callback repeats the interrupted call once it is granted.
 */
package com.meltelix.wibmo.core.android.fpw;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.meltelix.wibmo.backend.pojo.ChangePinRequest;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.util.IncomingSmsReceiver;
import com.meltelix.wibmo.core.android.util.OtpSmsReader;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsAction;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;

import java.io.UnsupportedEncodingException;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The Class ForgotPwdActivity.
 */
public class ForgotPwdActivity extends WibmoNonLoggedinActivity {

    /**
     * The sms callback.
     */
    private SmsAction smsCallback;

    /**
     * The otp field.
     */
    private EditText otpField;

    /**
     * The sms receiver.
     */
    private IncomingSmsReceiver smsReceiver;

    /**
     * The sms filter.
     */
    private IntentFilter smsFilter;

    /* (non-Javadoc)
     * @see com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDialogForWait = true;
        doOnCreatePreChecks();

        // The resource integer picks the layout. Only the value 1 uses activity_forgot_pwd and
        // also sets the "step 1 of 3" subtitle further down. Any other value uses the v1a2 layout
        // with no subtitle. Both layouts must contain every view id looked up below, because the
        // results are used without null checks.
        int layoutVariant = getResources().getInteger(R.integer.ui_var_forgotpwd);
        if (layoutVariant == 1) {
            setContentView(R.layout.activity_forgot_pwd);
        } else {
            setContentView(R.layout.activity_forgot_pwd_v1a2);
        }
        initCustomActionBar(false, true);
        doOnCreatePostChecks();

        EditText edittextUsername = (EditText) findViewById(R.id.fl_text_username);
        // Fills in the login ID only when a stored user name exists. Otherwise the field keeps
        // whatever the layout gives it.
        if (UserSession.getUserName(this) != null) {
            edittextUsername.setText(UserSession.getUserName(this));
        }

        otpField = (EditText) findViewById(R.id.main_mbOtp_edit);
        // The whole field text is checked after every change, not just the typed characters. As
        // soon as it has a valid OTP length, submit runs without a button press. This also fires
        // for setText, so a code placed by the inbox reader or the SMS receiver submits on its
        // own.
        otpField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (OtpSmsReader.isOtpLengthValid(activity, otpField.getText().toString())) {
                    submit();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Button requestOtpButton = (Button) findViewById(R.id.fl_btnReqOtp);
        UiUtils.styleButton(activity, requestOtpButton);

        requestOtpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                requestOtp();
            }
        });

        final Button readSmsButton = (Button) findViewById(R.id.main_readsms_button);
        UiUtils.styleButton(activity, readSmsButton);

        readSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A permission request starts only when both the helper check and the platform
                // check report READ_SMS as missing.
                if (!PermissionUtils.hasReadSmsPermission(activity)) {
                    if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        // The rationale dialog is shown only when the system reports that the user
                        // has declined before. In both branches the request uses code 14, so the
                        // result comes back through onRequestPermissionsResult. That callback then
                        // repeats the inbox read.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS)) {
                            PermissionUtils.showDialogThen(activity,
                                    getString(R.string.sms_read_permission_rationale),
                                    new Runnable() {
                                        public void run() {
                                            ActivityCompat.requestPermissions(
                                                    activity,
                                                    new String[]{Manifest.permission.READ_SMS},
                                                    14);
                                        }
                                    });
                        } else {
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.READ_SMS}, 14);
                        }
                    }
                } else {
                    // With the permission held, the latest code is read from the inbox. A null
                    // result means no code was found and only a toast is shown. Setting the field
                    // can trigger the auto-submit in the text watcher.
                    String otp = OtpSmsReader.readOtpFromInbox(activity);
                    if (otp == null) {
                        UiUtils.showLongToast(activity, getString(R.string.label_could_not_find_any_otp_in_inbox));
                    } else {
                        otpField.setText(otp);
                    }
                }
            }
        });

        if (layoutVariant == 1) {
            setActionBarSubTitle(getString(R.string.label_step_1_of_3));
        }

        Button submitButton = (Button) findViewById(R.id.fl_btnSubmit);
        UiUtils.styleButton(activity, submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });

        ImageView poweredbyLogoButton = (ImageView) findViewById(R.id.poweredby_logo);
        ImageView pciLogoButton = (ImageView) findViewById(R.id.pci_logo);

        BankLogoHelper.setFooterLogo(getActivity(), pciLogoButton, null);

        // The footer logos get click handlers only when this boolean resource is true. When it is
        // false, both logos are just images.
        boolean enableFooterAction = getResources().getBoolean(R.bool.enable_footer_action);

        if (enableFooterAction) {
            poweredbyLogoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_poweredby)));
                    startActivity(intent);
                }
            });

            pciLogoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // wibmoProgram is inherited and may be null. The bank page opens only when
                    // both the program and its URL exist, so a tap otherwise does nothing.
                    if (wibmoProgram != null) {
                        if (wibmoProgram.getBankURL() != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(wibmoProgram.getBankURL()));
                            startActivity(intent);
                        }
                    }
                }
            });
        }

        // A missing network only produces a warning toast. The screen stays usable, and later
        // server calls report their failure through onError.
        if (!UiUtils.isNetworkAvailable(this)) {
            UiUtils.showLongToast(this, getString(R.string.error_nw_missing));

        }
        doHouseKeeping();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    // Request codes: 14 reads the OTP from the SMS inbox, 100 requests an OTP, 101 submits the OTP.
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Every request made on this screen asks for exactly one permission, so a grant needs a
        // single result equal to PERMISSION_GRANTED. An empty result array, as when the dialog is
        // cancelled, counts as a refusal and shows the snackbar pointing to settings.
        if (requestCode == 14) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String otp = OtpSmsReader.readOtpFromInbox(activity);
                if (otp == null) {
                    UiUtils.showLongToast(activity, getString(R.string
                            .label_could_not_find_any_otp_in_inbox));
                } else {
                    otpField.setText(otp);
                }
            } else {
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.sms_read_permission_rationale));
            }
        } else if (requestCode == 100) {
            // On a grant, requestOtp runs again from the start. It now passes its permission check
            // and goes on to the server call.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestOtp();
            } else {
                PermissionUtils.showSettingsSnackbar(activity, getString(R
                        .string.phone_state_permission_missing_msg));
            }
        } else if (requestCode == 101) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                submit();
            } else {
                PermissionUtils.showSettingsSnackbar(activity, getString(R
                        .string.phone_state_permission_missing_msg));
            }
        } else {
            // Codes not issued by this screen go to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /* (non-Javadoc)
     * @see com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity#onPause()
     */
    @Override
    protected void onPause() {
        // The same two conditions as in onResume decide whether a receiver exists. The null check
        // covers a pause that was never preceded by a registration.
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this)) {
            if (PermissionUtils.hasReadSmsPermission(this)) {
                if (smsReceiver != null) {
                    unregisterReceiver(smsReceiver);
                }
            }
        }

        // The receiver is removed before the base class pauses, so no SMS broadcast reaches a
        // paused screen.
        super.onPause();
    }

    /* (non-Javadoc)
     * @see com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity#onResume()
     */
    @Override
    protected void onResume() {
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this)) {
            if (PermissionUtils.hasReadSmsPermission(this)) {
                // A new callback and receiver are built on every resume. The smsReceiver field
                // always refers to the latest registration, which is the one onPause removes.
                smsCallback = new SmsAction() {
                    @Override
                    public void runAction() {

                        // The code is taken from the text of the received message. Unlike the
                        // inbox button, a miss here shows its toast through the application
                        // context.
                        String otp = OtpSmsReader.extractOtp(getMessage());
                        if (otp == null) {
                            UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_could_not_find_any_otp_in_inbox));
                        } else {
                            otpField.setText(otp);
                            // Moves the cursor to the end of the filled code. Setting the text has
                            // already triggered the watcher's length check.
                            otpField.setSelection(otpField.getText().length());
                        }
                    }
                };
                smsReceiver = new IncomingSmsReceiver(smsCallback);

                smsFilter = new IntentFilter();
                // The filter matches only the platform's incoming SMS broadcast action.
                smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                registerReceiver(smsReceiver, smsFilter);
            }
        }

        super.onResume();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.only_about, menu);
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        int id = item.getItemId();
        // The up arrow closes the screen and the About item opens the about page. Only unmatched
        // items reach the superclass, since a handled item makes the ternary return true.
        if (item.getItemId() == android.R.id.home) {
            finish();
            processed = true;
        } else if (id == R.id.menu_about) {
            UiUtils.openAbout(this);
            processed = true;
        }

        return processed ? processed : super.onOptionsItemSelected(item);
    }

    /**
     * Request otp.
     */
    private void requestOtp() {
        // When READ_PHONE_STATE is missing, the method asks for it with code 100 and returns
        // without building a request. A grant brings control back here through
        // onRequestPermissionsResult.
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtils.showDialogThen(activity, getString(R
                        .string.phone_state_permission_rationale), new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
            }
        } else {
            // The request carries the typed login ID together with client info and SIM/device data
            // from DeviceInfo2.
            final ChangePinRequest request = new ChangePinRequest();
            request.setUsername(((EditText) findViewById(R.id.fl_text_username)).getText()
                    .toString());

            try {
                request.setClientInfo(DeviceInfo2.getClientInfo(this));
                request.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(this));
            } catch (final UnsupportedEncodingException e) {
                StringBuilder sb = new StringBuilder("error:");
                sb.append(e);
            }

            // Device data is gathered before the blank check. A login ID of length 0 stops here
            // with a toast and no server call. A login ID made only of spaces is not treated as
            // blank.
            if (request.getUsername().length() == 0) {
                UiUtils.showLongToast(this, getString(R.string.label_login_id_blank));
            } else {
                // The wait indicator started here is stopped in both onNext and onError.
                startWait();
                final Activity self = this;
                // subscribeOn runs call() on an io thread, so the network work stays off the main
                // thread. observeOn delivers onNext and onError on the main thread, where views
                // can be touched.
                Subscription subscription = Observable.create(new Observable
                        .OnSubscribe<Boolean>() {
                    @Override
                    public void call(final Subscriber<? super Boolean> subscriber) {
                        try {

                            // The program is resolved by the id BankLogoHelper gives for this
                            // activity. If no program matches, the activity finishes instead of
                            // calling the server, and no result is emitted.
                            WibmoProgram wibmoProgram = UserSession.getProgramById(
                                    BankLogoHelper.resolveProgramId(self));
                            if (wibmoProgram == null) {
                                finish();
                            } else {
                                boolean success = WibmoApi.requestForgotPinOtp(self, request,
                                        wibmoProgram);

                                subscriber.onNext(success);
                            }
                        } catch (Exception e) {
                            // A thrown exception becomes onError. The finally block then signals
                            // completion, which the observer's empty onCompleted ignores, so every
                            // outcome is handled in onNext or onError.
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {

                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                stopWait();
                                UiUtils.handleError(self, e);

                            }

                            @Override
                            public void onNext(Boolean t) {
                                stopWait();
                                // A true result only confirms that the code was sent. False shows
                                // a generic retry alert and leaves the screen as it is.
                                if (t) {
                                    UiUtils.showLongToast(self, getString(R.string.label_otp_sent_to_mob));
                                } else {
                                    UiUtils.showAlert(self, getString(com.telrovan.R.string.error_generic_try_after_st));
                                }
                            }
                        });
                // The subscription is kept in the inherited compositeSubscription together with
                // the others from this screen.
                if (subscription != null) {
                    compositeSubscription.add(subscription);
                }
            }
        }
    }


    /**
     * Submit.
     */
    private void submit() {

        // Same permission gate as requestOtp but with code 101, so a grant makes the result
        // callback call submit again.
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtils.showDialogThen(activity, getString(R
                        .string.phone_state_permission_rationale), new Runnable() {
                    @Override
                    public void run() {
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                    }
                });
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
            }
        } else {
            final ChangePinRequest request = new ChangePinRequest();
            request.setUsername(((EditText) findViewById(R.id.fl_text_username)).getText()
                    .toString());

            // The checks run in order: login ID, then OTP, then device data. Each empty field gets
            // its own toast and no server call.
            if (request.getUsername().length() == 0) {
                UiUtils.showLongToast(this, getString(R.string.label_login_id_blank));
            } else {

                // The OTP is taken as typed, with no length check here. Only the auto-submit path
                // in the text watcher checks the length first.
                request.setOtp(otpField.getText().toString());

                if (request.getOtp().length() == 0) {
                    UiUtils.showLongToast(this, getString(R.string.label_enter_the_otp_sent));
                } else {
                    try {
                        request.setClientInfo(DeviceInfo2.getClientInfo(this));
                        request.setSimAndDeviceData(DeviceInfo2.getSimAndDeviceData(this));
                    } catch (final UnsupportedEncodingException e) {
                        StringBuilder sb = new StringBuilder("error:");
                        sb.append(e);
                    }

                    startWait();
                    final Activity self = this;
                    Subscription subscription = Observable.create(new Observable
                            .OnSubscribe<Boolean>() {
                        @Override
                        public void call(final Subscriber<? super Boolean> subscriber) {
                            try {
                                // This call uses the inherited wibmoProgram's id directly.
                                // requestOtp instead resolves its own program.
                                boolean success = WibmoApi.validateForgotPinOtp(self, wibmoProgram.getProgramId(), request);
                                subscriber.onNext(success);
                            } catch (Exception e) {
                                subscriber.onError(e);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {

                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    stopWait();
                                    UiUtils.handleError(self, e);

                                }

                                @Override
                                public void onNext(Boolean t) {
                                    stopWait();
                                    if (t) {
                                        // On a true result, the request holding the login ID, OTP
                                        // and device data is passed as the "ForgotPwdReqBean"
                                        // extra. The next screen reads the secret question from
                                        // this same object. finish() removes this step from the
                                        // back stack.
                                        Intent intent = new Intent(ForgotPwdActivity.this,
                                                ForgotPwdSQAActivity.class);
                                        intent.putExtra("ForgotPwdReqBean", request);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        UiUtils.showAlert(ForgotPwdActivity.this, getString(com.telrovan.R.string.error_generic_try_after_st));
                                    }
                                }
                            });
                    // The subscription is tracked the same way as the one in requestOtp.
                    if (subscription != null) {
                        compositeSubscription.add(subscription);
                    }
                }
            }
        }
    }
}
