/*
 * Lets a logged-in user add a mobile number in three steps: type the number, ask the server to
 * send a verification code, then enter that code. The code can be typed, read from the SMS inbox
 * on demand, or picked from an SMS that arrives while the screen is visible. Each server call runs
 * inside an Observable on an io thread, and its callbacks run on the main thread, where they clear
 * the wait indicator and pass errors to UiUtils.handleError. The SMS receiver is registered in
 * onResume and unregistered in onPause under the same preference-and-permission check, so the two
 * conditions must stay identical. A successful submit returns RESULT_OK to the caller and closes
 * the screen.
 */
package com.meltelix.wibmo.setting.mobile;

import android.Manifest;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
import com.meltelix.wibmo.core.android.qco.QCOMobileData;
import com.meltelix.wibmo.core.android.util.IncomingSmsReceiver;
import com.meltelix.wibmo.core.android.util.OtpSmsReader;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.SmsAction;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.pref.AppPreferenceUtils;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AddMobileActivity extends WibmoLoggedinNonTopLevelActivity {
    /**
     * Listener and receiver are built anew on each onResume that passes the auto-read check; until
     * then they stay null.
     */
    private SmsAction smsListener = null;
    private IncomingSmsReceiver smsReceiver = null;
    private IntentFilter smsFilter;

    /**
     * Code entry field, written by the inbox button and the SMS listener; submitMobile reads the
     * same view again by id.
     */
    private EditText mvcEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.doOnCreatePreChecks();
        setContentView(R.layout.activity_add_mobile);

        // The flag is assigned between the pre- and post-checks, so it is set before
        // doOnCreatePostChecks and initCustomActionBar run.
        rightIconVisibility = false;
        super.doOnCreatePostChecks();
        super.initCustomActionBar(false, true);

        mvcEdit = (EditText) findViewById(R.id.main_mbOtp_edit);

        Button buttonSave = (Button) findViewById(R.id.main_btnSave);
        UiUtils.styleButton(activity, buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitMobile();
            }
        });

        Button buttonAskMvc = (Button) findViewById(R.id.main_askmvc_button);
        UiUtils.styleButton(activity, buttonAskMvc);
        buttonAskMvc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requesting a code needs only the mobile number, with the same 9-character
                // minimum as submitMobile, so "98765432" (8 chars) gets a toast while a 10-digit
                // number goes to the server.
                final QCOMobileData data = new QCOMobileData();
                TextView mobileText = (TextView) findViewById(R.id.main_mobile_edit);
                data.mobileNumber = mobileText.getText().toString();

                if (data.mobileNumber.length() < 9) {
                    UiUtils.showLongToast(AddMobileActivity.this, getString(R.string.error_mobile_missing));
                } else {
                    Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(Subscriber<? super Boolean> subscriber) {
                            try {
                                // requestMvc runs on the io thread; its boolean reaches onNext,
                                // which only clears the wait indicator, so any call that does not
                                // throw counts as sent.
                                boolean result = AccessStringService2.requestMvc(AddMobileActivity.this, data,
                                        UserSession.getProgramById(UserSession.getProgramIdValue()));
                                subscriber.onNext(result);
                            } catch (Throwable e) {
                                subscriber.onError(e);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    });
                    showWait(true);
                    // subscribeOn moves the network work off the UI thread and observeOn brings
                    // the callbacks back to it, where showWait and the toasts run.
                    Subscription subscription = observable.subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onCompleted() {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    showWait(false);
                                    UiUtils.handleError(AddMobileActivity.this, e, true);
                                }

                                @Override
                                public void onNext(Boolean obj) {
                                    showWait(false);
                                }
                            });
                    // Added to the base activity's compositeSubscription together with the other
                    // subscriptions this screen starts.
                    compositeSubscription.add(subscription);
                }
            }
        });

        Button buttonReadOtp = (Button) findViewById(R.id.main_readotp_button);
        UiUtils.styleButton(activity, buttonReadOtp);
        buttonReadOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without READ_SMS permission a click only starts the permission flow, and the
                // inbox is read on a later click once permission is granted. Request code 14 ties
                // the request to the case in onRequestPermissionsResult.
                if (!PermissionUtils.hasReadSmsPermission(activity)) {
                    if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                        // If the user declined before, a rationale dialog comes first and the
                        // request is made from its callback.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS)) {
                            PermissionUtils.showDialogThen(
                                    activity,
                                    getString(R.string.sms_read_permission_rationale),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 14);
                                        }
                                    });
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 14);
                        }
                    }
                } else {
                    // With permission, the code is pulled from the inbox; null means no code was
                    // found, and the field is left as it was.
                    String mvc = OtpSmsReader.readOtpFromInbox(activity);
                    if (mvc == null) {
                        UiUtils.showLongToast(activity, activity.getString(R.string.label_could_not_find_mvc));
                    } else {
                        mvcEdit.setText(mvc);
                    }
                }
            }
        });

        doHouseKeeping();
    }

    @Override
    protected void onPause() {
        // Same condition as in onResume, so the receiver is unregistered only in the cases where
        // onResume registered it.
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
            unregisterReceiver(smsReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
            // The listener parses the incoming SMS text with extractOtp. When it finds a code, the
            // listener fills the code field and moves the cursor to the end so further typing
            // appends.
            smsListener = new SmsAction() {
                @Override
                public void runAction() {
                    String otp = OtpSmsReader.extractOtp(getMessage());

                    if (otp == null) {
                        UiUtils.showLongToast(getApplicationContext(), "We are sorry, we could not find any MVC in your inbox.");
                    } else {
                        mvcEdit.setText(otp);
                        mvcEdit.setSelection(mvcEdit.getText().length());
                    }
                }
            };
            smsReceiver = new IncomingSmsReceiver(smsListener);
            smsFilter = new IntentFilter();
            // Matches the system broadcast sent for each incoming SMS.
            smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
            registerReceiver(smsReceiver, smsFilter);
        }
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request 14, the READ_SMS request from the read button, is handled here. A denial,
        // or a result array that does not hold exactly one grant, shows a snackbar pointing to
        // settings. A grant does nothing more, so the user taps the button again to read the
        // inbox.
        switch (requestCode) {
            case (14): {
                if ((grantResults.length != 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
                    PermissionUtils.showSettingsSnackbar(activity, getString(R.string.sms_read_permission_rationale));
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Checks the number (at least 9 chars) and the code (at least 3 chars). Then, on the io
     * thread, it adds the access string for the current program and runs mobile verification, in
     * that order. For example, a 10-digit number with code "12" stops at the code check with
     * error_mvc_missing.
     */
    private void submitMobile() {
        final QCOMobileData data = new QCOMobileData();
        TextView mobileText = (TextView) findViewById(R.id.main_mobile_edit);
        data.mobileNumber = mobileText.getText().toString();

        if (data.mobileNumber.length() < 9) {
            UiUtils.showLongToast(AddMobileActivity.this, getString(R.string.error_mobile_missing));
        } else {
            EditText mbotpText = (EditText) findViewById(R.id.main_mbOtp_edit);
            // The code typed in the OTP field travels as data.alias to both service calls.
            data.alias = mbotpText.getText().toString();

            if (data.alias.length() < 3) {
                UiUtils.showLongToast(AddMobileActivity.this, getString(R.string.error_mvc_missing));
            } else {
                Observable<Boolean> observable = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            // processMobileVerification2 runs only after addAccessString3 returns.
                            // A throw from either skips onNext and goes to onError, so the screen
                            // stays open with the typed values.
                            AccessStringService2.addAccessString3(AddMobileActivity.this, data,
                                    UserSession.getProgramById(UserSession.getProgramIdValue()));
                            AccessStringService2.processMobileVerification2(AddMobileActivity.this, data);
                            subscriber.onNext(true);
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }
                });
                showWait(true);
                Subscription subscription = observable.subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {
                            }

                            @Override
                            public void onError(Throwable e) {
                                showWait(false);
                                UiUtils.handleError(AddMobileActivity.this, e, true);
                            }

                            @Override
                            public void onNext(Boolean obj) {
                                showWait(false);
                                // RESULT_OK tells the launching screen that a number was added
                                // before this one closes.
                                setResult(RESULT_OK);
                                finish();
                            }
                        });
                compositeSubscription.add(subscription);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ok_close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and consumes the event. The close and ok items are handled here
        // and are then still passed to the superclass, whose return value is used; ok only starts
        // the asynchronous submit.
        boolean result = false;

        if (item.getItemId() == android.R.id.home) {
            finish();
            result = true;
        } else {
            if (item.getItemId() == R.id.menu_close) {
                finish();
            }
            if (item.getItemId() == R.id.menu_ok) {
                submitMobile();
            }
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
