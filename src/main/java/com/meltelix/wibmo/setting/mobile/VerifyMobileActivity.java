/*
 * Screen where the user confirms a mobile number with a verification code (MVC) sent by SMS.
 * onCreate wires a save button and the OK menu item to submitVerification, another button to
 * requestMvc, and a third button that pulls the code from the SMS inbox. When the launching intent
 * carries a "mobile" extra, it fills in the number and requests a code at once. While the screen
 * is resumed, and only if auto message receive is enabled and SMS read permission is held, a
 * receiver fills the code field from incoming SMS. Both network calls run through
 * AccessStringService2 on an io thread, with results delivered on the main thread.
 */
package com.meltelix.wibmo.setting.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Telephony;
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

public class VerifyMobileActivity extends WibmoLoggedinNonTopLevelActivity {

    private IntentFilter smsFilter;
    private SmsAction smsListener = null;
    /**
     * The SMS listener, receiver and filter are created in onResume and released in onPause, and
     * exist only when auto receive and SMS permission are both in place.
     */
    private IncomingSmsReceiver smsReceiver = null;
    private EditText otpEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();
        setContentView(R.layout.activity_verify_mobile);
        rightIconVisibility = false;
        doOnCreatePostChecks();
        initCustomActionBar(false, true);

        // The launching bundle focuses this same code field, and both SMS paths write into it.
        otpEdit = (EditText) findViewById(R.id.main_mbOtp_edit);

        Button saveButton = (Button) findViewById(R.id.main_btnSave);
        UiUtils.styleButton(activity, saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitVerification();
            }
        });

        Button mvcButton = (Button) findViewById(R.id.main_askmvc_button);
        UiUtils.styleButton(activity, mvcButton);
        mvcButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                requestMvc();
            }
        });

        Button readOtpButton = (Button) findViewById(R.id.main_readotp_button);
        UiUtils.styleButton(activity, readOtpButton);
        readOtpButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // We need to check if we have SMS permission
                boolean hasPermission = PermissionUtils.hasReadSmsPermission(activity);

                // Without permission, this click only asks for it, showing the rationale dialog
                // first when Android says to. Because the method returns here, the user must press
                // again after granting. Request code 14 is matched in onRequestPermissionsResult.
                if (!hasPermission) {
                    int checkself = PermissionUtils.checkPermission(activity, Manifest.permission.READ_SMS);
                    if (checkself != PackageManager.PERMISSION_GRANTED) {
                        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_SMS);
                        if (showRationale) {
                            String message = getString(R.string.sms_read_permission_rationale);
                            PermissionUtils.showDialogThen(activity, message, new Runnable() {
                                @Override
                                public void run() {
                                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 14);
                                }
                            });
                        } else {
                            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_SMS}, 14);
                        }
                    }
                    return;
                }

                // Reads the inbox directly; null means no message with a recognisable code was
                // found.
                String mvc = OtpSmsReader.readOtpFromInbox(activity);
                if (mvc == null) {
                    UiUtils.showLongToast(activity, getString(R.string.label_could_not_find_mvc));
                } else {
                    otpEdit.setText(mvc);
                }
            }
        });

        Bundle bundle = getIntent().getExtras();
        // A "mobile" extra pre-fills the number and triggers a code request immediately, so the
        // user only has to type the code that arrives.
        if (bundle != null) {
            String mobile = bundle.getString("mobile");
            EditText mobileEdit = (EditText) findViewById(R.id.main_mobile_edit);
            EditText mbOtpEdit = (EditText) findViewById(R.id.main_mbOtp_edit);
            // Looks up the same code field as otpEdit and gives it focus.
            if(mbOtpEdit != null){
                 mbOtpEdit.requestFocus();
            }
            if (mobileEdit != null && mobile != null) {
                mobileEdit.setText(mobile);
                requestMvc();
            }
        }
        doHouseKeeping();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request 14 is handled here, and only a denial acts, by pointing the user to
        // settings. A grant does nothing, so the user taps the read button again. Other codes go
        // to the base class.
        switch (requestCode) {
            // READ_SMS request
            case 14: {
                final String message = getString(R.string.sms_read_permission_rationale);

                // A result array whose length is not one, as when the request is interrupted,
                // counts as denied.
                if (grantResults.length != 1
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionUtils.showSettingsSnackbar(activity, message);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onPause() {
        // Uses the same condition as onResume, so unregistering pairs with the registration made
        // there.
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
            this.unregisterReceiver(smsReceiver);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this) && PermissionUtils.hasReadSmsPermission(this)) {
            // A new listener and receiver are built on each resume. The code is extracted from the
            // incoming message and written into otpEdit, or a toast says none was found.
            smsListener = new SmsAction() {
                @Override
                public void runAction() {
                    String otp = OtpSmsReader.extractOtp(getMessage());
                    if (otp == null) {
                        UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_could_not_find_mvc));
                    } else {
                        otpEdit.setText(otp);
                        otpEdit.setSelection(otpEdit.getText().length()); // place cursor at end
                    }
                }
            };

            smsReceiver = new IncomingSmsReceiver(smsListener);
            smsFilter = new IntentFilter();
            smsFilter.addAction(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
            this.registerReceiver(smsReceiver, smsFilter);
        }
        super.onResume();
    }

    private void submitVerification() {
        final QCOMobileData data = new QCOMobileData();
        data.mobileNumber = ((TextView) findViewById(R.id.main_mobile_edit)).getText().toString();
        // Numbers shorter than nine characters and codes shorter than three are rejected locally,
        // before any network call.
        if (data.mobileNumber.length() < 9) {
            UiUtils.showLongToast(this, getString(R.string.error_mobile_missing));
            return;
        }
        data.alias = ((EditText) findViewById(R.id.main_mbOtp_edit)).getText().toString();
        if (data.alias.length() < 3) {
            UiUtils.showLongToast(this, getString(R.string.error_mvc_missing));
            return;
        }

        // The blocking service call runs only on subscription, so it executes on the io scheduler
        // set below; its result or error is passed to the subscriber.
        Observable<Boolean> obs = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    boolean done = AccessStringService2.processMobileVerification2(VerifyMobileActivity.this, data);
                    subscriber.onNext(new Boolean(done));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        // The wait indicator shown here is cleared in both onError and onNext.
        showWait(true);
        Subscription subscription = obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        UiUtils.handleError(VerifyMobileActivity.this, e, true);
                    }

                    @Override
                    public void onNext(Object isSuccess) {
                        // Any emitted value ends the screen with RESULT_OK for the caller; errors
                        // keep the screen open and are shown by handleError.
                        showWait(false);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
        compositeSubscription.add(subscription);
    }

    /**
     * Asks the server to send a code to the entered number for the session's current program.
     */
    private void requestMvc() {
        final QCOMobileData data = new QCOMobileData();
        data.mobileNumber = ((TextView) findViewById(R.id.main_mobile_edit)).getText().toString();
        if (data.mobileNumber.length() < 9) {
            UiUtils.showLongToast(this, getString(R.string.error_mobile_missing));
            return;
        }

        Observable<Boolean> obs = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // The program is looked up from the session's program id; a null program makes
                    // requestMvc return false without sending a request.
                    boolean done = AccessStringService2.requestMvc(
                            VerifyMobileActivity.this, data, UserSession.getProgramById(UserSession.getProgramIdValue()));
                    subscriber.onNext(new Boolean(done));
                } catch (Throwable e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }
            }
        });

        showWait(true);
        Subscription subscription = obs.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        showWait(false);
                        UiUtils.handleError(VerifyMobileActivity.this, e, true);
                    }

                    @Override
                    public void onNext(Object isSuccess) {
                        showWait(false);
                        // Only a false result shows a toast; on true the screen stays open for the
                        // user to enter the code.
                        if (Boolean.FALSE.equals(isSuccess)) {
                            UiUtils.showLongToast(VerifyMobileActivity.this, getString(R.string.error_generic_try_after_st));
                        }
                    }
                });
        compositeSubscription.add(subscription);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
// Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ok_close_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
// Handle presses on the action bar items
        boolean handled = false;
        // Home is fully handled here. Close and OK do their action and still pass the item to the
        // base class, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        } else {
            if (item.getItemId() == R.id.menu_close) {
                finish();
            }
            if (item.getItemId() == R.id.menu_ok) {
                submitVerification();
            }

            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }
}
