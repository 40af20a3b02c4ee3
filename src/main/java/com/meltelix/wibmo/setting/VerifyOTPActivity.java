/*
 * Activity screen that collects a one-time password and hands it back to the calling screen as a
 * result. The field can be filled by typing, by reading the SMS inbox on demand once READ_SMS is
 * granted (request code 14), or by an incoming-SMS receiver that is registered in onResume and
 * again after a successful resend, and released in onPause. A resend calls
 * WibmoApi.requestLimitOtp on the io scheduler, passing the flag read from the "limitITP" extra,
 * and handles the result on the main thread, where the wait indicator is stopped. Pressing update
 * returns the entered text under the extra "otpReceived" with RESULT_OK and finishes.
 */
package com.meltelix.wibmo.setting;

import static android.Manifest.permission.READ_SMS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoLoggedinNonTopLevelActivity;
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

public class VerifyOTPActivity extends WibmoLoggedinNonTopLevelActivity {

    @BindView(R.id.main_readsms_button)
    TextView pickFrmInbox;
    @BindView(R.id.main_mbOtp_edit)
    EditText otpText;
    @BindView(R.id.main_resendsms_button)
    TextView reReqOTP;
    @BindView(R.id.main_btnUpdate)
    Button updateBtn;

    /**
     * Rebuilt on every registerSmsReceiver call; it holds only the SMS_RECEIVED action.
     */
    private IntentFilter smsFilter;
    private SmsAction smsListener = null;
    /**
     * Non-null while a receiver registered by this activity is live; registerSmsReceiver
     * unregisters any previous one before replacing it, and onPause unregisters it and sets it
     * back to null.
     */
    private IncomingSmsReceiver smsReceiver = null;

    /**
     * Read once in onCreate from the "limitITP" extra, defaulting to false; it is the last
     * argument passed to requestLimitOtp on every resend.
     */
    boolean limitItp = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checks run before setContentView, and ButterKnife.bind must come after it, or the
        // four bound fields would not find their views.
        doOnCreatePreChecks();
        doOnCreatePostChecks();
        setContentView(R.layout.activity_verify_otp);
        ButterKnife.bind(this);
        initCustomActionBar(false, true);
        doHouseKeeping();

        // get intent
        Bundle e = getIntent().getExtras();
        // With no extras at all, limitItp keeps its default of false.
        if (e != null) {
            limitItp = e.getBoolean("limitITP", false);
        }

        pickFrmInbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without permission this click only requests it; the inbox is read on a later
                // click, since onRequestPermissionsResult does not read it after a grant.
                if (!PermissionUtils.hasReadSmsPermission(activity)) {
                    // Should we show an explanation?
                    int i = PermissionUtils.checkPermission(activity, READ_SMS);
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        // Both branches end in the same request with code 14; the rationale branch
                        // first shows a dialog and requests only when it is confirmed.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_SMS)) {
                            // Show an expanation to the user *asynchronously* -- don't block
                            // this thread waiting for the user's response! After the user
                            // sees the explanation, try again to request the permission.
                            PermissionUtils.showDialogThen(activity, getString(R.string.sms_read_permission_rationale), new Runnable() {
                                @Override
                                public void run() {
                                    ActivityCompat.requestPermissions(activity, new String[]{READ_SMS}, 14);
                                }
                            });
                        } else {
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(activity, new String[]{READ_SMS}, 14);
                        }
                    }
                } else {
                    // we have permission, read from inbox and fill in otp value
                    String otp = OtpSmsReader.readOtpFromInbox(activity);
                    // A null result means no OTP was found in the inbox, so the field is left
                    // unchanged and a toast explains why.
                    if (otp == null) {
                        UiUtils.showLongToast(activity, getString(R.string.label_could_not_find_any_otp_in_inbox));
                    } else {
                        otpText.setText(otp);
                        // Moves the cursor to the end of the filled-in OTP.
                        otpText.setSelection(otpText.getText().length());
                    }
                }
            }
        });

        reReqOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks before resending; the dialog cannot be dismissed by back or an outside tap,
                // so the user must choose yes or no.
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.confirm_resend_otp))
                        .setCancelable(false)
                        .setPositiveButton(activity.getString(R.string.label_yes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                // Each path through the observer below ends in stopWait, from
                                // onNext or from onError, so the wait started here is always
                                // closed.
                                startWait();
                                Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() {
                                    @Override
                                    public void call(final Subscriber<? super Boolean> subscriber) {
                                        // On success one Boolean is emitted; any exception from
                                        // the API call is passed to onError instead.
                                        try {
                                            boolean result = false;
                                            // The two branches differ only in the last argument,
                                            // which always equals limitItp.
                                            if (limitItp) {
                                                result = WibmoApi.requestLimitOtp(getActivity(),
                                                        UserSession.getProgramIdValue(), true);
                                            } else {
                                                result = WibmoApi.requestLimitOtp(getActivity(),
                                                        UserSession.getProgramIdValue(), false);
                                            }
                                            subscriber.onNext(new Boolean(result));
                                        } catch (final Exception e) {
                                            subscriber.onError(e);
                                        } finally {
                                            subscriber.onCompleted();
                                        }
                                    }
                                })
                                        .subscribeOn(rx.schedulers.Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Observer<Boolean>() {

                                            @Override
                                            public void onNext(final Boolean result) {
                                                stopWait();
                                                // A successful request registers the SMS receiver
                                                // again so the new message can fill the field; false
                                                // shows a generic retry alert.
                                                if (result) {
                                                    registerSmsReceiver();
                                                } else {
                                                    UiUtils.showAlert(VerifyOTPActivity.this, getString(R.string.error_generic_try_after_st));
                                                }
                                            }

                                            @Override
                                            public void onCompleted() {
                                                // nothing
                                            }

                                            @Override
                                            public void onError(final Throwable e) {
                                                stopWait();
                                                UiUtils.handleError(VerifyOTPActivity.this, e);
                                            }
                                        });
                                // Kept with the activity's other subscriptions in
                                // compositeSubscription.
                                if (s != null) {
                                    compositeSubscription.add(s);
                                }
                            }
                        }).setNegativeButton(activity.getString(R.string.label_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dlg, final int which) {
                        // "No" only dismisses; an IllegalArgumentException from dismiss is
                        // swallowed.
                        if (dlg != null) {
                            try {
                                dlg.dismiss();
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    }
                });
                final Dialog dialog = builder.create();
                // If the dialog cannot be shown, the error goes to Bugsnag and the resend runs
                // anyway, without confirmation, through the same pipeline as the "yes" button.
                try {
                    dialog.show();
                } catch (final Throwable e) {
                    Bugsnag.notify(e);
                    startWait();
                    Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() {
                        @Override
                        public void call(final Subscriber<? super Boolean> subscriber) {
                            try {
                                boolean result = false;
                                if (limitItp) {
                                    result = WibmoApi.requestLimitOtp(getActivity(),
                                            UserSession.getProgramIdValue(), true);
                                } else {
                                    result = WibmoApi.requestLimitOtp(getActivity(),
                                            UserSession.getProgramIdValue(), false);
                                }
                                subscriber.onNext(new Boolean(result));
                            } catch (final Exception e) {
                                subscriber.onError(e);
                            } finally {
                                subscriber.onCompleted();
                            }
                        }
                    })
                            .subscribeOn(rx.schedulers.Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {

                                @Override
                                public void onNext(final Boolean result) {
                                    stopWait();
                                    if (result) {
                                        registerSmsReceiver();
                                    } else {
                                        UiUtils.showAlert(VerifyOTPActivity.this, getString(R.string.error_generic_try_after_st));
                                    }
                                }

                                @Override
                                public void onCompleted() {
                                    // nothing
                                }

                                @Override
                                public void onError(final Throwable e) {
                                    stopWait();
                                    UiUtils.handleError(VerifyOTPActivity.this, e);
                                }
                            });
                    if (s != null) {
                        compositeSubscription.add(s);
                    }
                }
            }
        });

        // Applies the shared button style before the click handler is attached.
        UiUtils.styleButton(this.getActivity(), updateBtn);
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any non-empty text is accepted, with no length or digit check; for example
                // "12ab" is returned as is, while an empty field shows an error toast and keeps
                // the screen open.
                if (otpText.getText().toString() != null && !otpText.getText().toString().equalsIgnoreCase("")) {
                    final Intent data = new Intent();
                    data.putExtra("otpReceived", otpText.getText().toString());
                    setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                } else {
                    UiUtils.showErrorToast(getActivity(), getString(R.string.error_enter_valid_otp));
                }
            }
        });
    }

    /**
     * Registration happens before super.onResume; registerSmsReceiver does nothing unless
     * auto-receive is enabled and READ_SMS is held.
     */
    @Override protected void onResume() {
        // initiate sms listener
        registerSmsReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // release sms listener
        if (AppPreferenceUtils.isAutoMessageReceiveEnabled(this)) {
            if (PermissionUtils.hasReadSmsPermission(this)) {
                if (smsReceiver != null) {
                    unregisterReceiver(smsReceiver);
                    smsReceiver = null;
                }
            }
        }
        super.onPause();
    }

    final void registerSmsReceiver()
    {
        // The preference is turned into "true" or "false" and compared again, so the block runs
        // exactly when auto-receive is enabled.
        String getMsgAuto = AppPreferenceUtils.isAutoMessageReceiveEnabled(this)? "true" : "false";
        if(getMsgAuto != null && getMsgAuto.equalsIgnoreCase("true")) {
            if (PermissionUtils.hasReadSmsPermission(this)) {
                smsListener = new SmsAction() {
                    @Override
                    public void runAction() {
                        // Extracts the OTP from the incoming message text; a null result shows a
                        // toast and leaves the field as it is.
                        final String otp = OtpSmsReader.extractOtp(getMessage());
                        if (otp == null) {
                            UiUtils.showLongToast(getApplicationContext(), getString(R.string.label_could_not_find_any_otp_in_inbox));
                        } else {
                            otpText.setText(otp);
                            otpText.setSelection(otpText.getText().length());
                        }
                    }
                };

                // Unregistering first stops repeated calls, such as onResume followed by a
                // successful resend, from leaving two receivers registered.
                if (smsReceiver != null) {
                    unregisterReceiver(smsReceiver);
                }
                smsReceiver = new IncomingSmsReceiver(smsListener);
                smsFilter = new IntentFilter();
                smsFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
                registerReceiver(smsReceiver, smsFilter);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 14 matches both requests from the inbox button. A grant does nothing more here, so
        // the user taps again to read; a denial shows the rationale through showSettingsSnackbar.
        if (requestCode == 14) {
            // Received permission result for SMS permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // SMS permission has been granted.
            } else {
                // SMS permission has not been granted.
                PermissionUtils.showSettingsSnackbar(activity, getString(R.string.sms_read_permission_rationale));
            }
        } else {
            // Any other request code is handed to the base activity.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
