/*
 * Shows an invite-request form for the program passed in the "WibmoProgram" extra. The name and
 * email fields are prefilled from the stored profile name and account name, and a spinner asks
 * where the user heard of the program. When the button is pressed, the form is copied into a
 * ReqInviteBean and the mobile number's length is checked. The bean is then sent by
 * WibmoApi.sendInvitation on an io thread, and the result comes back on the main thread. Success
 * opens InviteDoneActivity and closes this screen, and the subscription is kept in the base
 * class's compositeSubscription.
 */
package com.meltelix.wibmo.core.android.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.UserDataHelper;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.ReqInviteBean;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;

public class ReqInviteActivity extends WibmoNonLoggedinActivity {
    /**
     * Set from the "WibmoProgram" extra in onCreate; the click handler reads its id for the bean
     * and passes the whole object on to the done screen.
     */
    WibmoProgram wibmoProgram = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base-class pre-checks run before the layout is inflated and the post-checks after
        // it, with useDialogForWait set to true in between.
        doOnCreatePreChecks();

        setContentView(R.layout.activity_req_invite);

        useDialogForWait = true;
        doOnCreatePostChecks();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            new StringBuilder("Intent extras: ").append(extras.keySet());
            wibmoProgram = (WibmoProgram) extras.getSerializable("WibmoProgram");
        }

        // With no program there is nothing to request an invite for, so the screen is closed.
        if (wibmoProgram == null) {
            finish();
        }

        final Spinner hearSpinner = (Spinner) findViewById(R.id.main_hear_spinner);

        // The spinner entries come from a string array resource; the chosen entry's text is later
        // appended to the bean's source.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.array_invite_here_list, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        hearSpinner.setAdapter(spinnerAdapter);

        Button button = (Button) findViewById(R.id.main_btnReqInvite);
        UiUtils.styleButton(activity, button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String selected = (String) hearSpinner.getSelectedItem();
                final ReqInviteBean bean = new ReqInviteBean();

                bean.setProgramID(wibmoProgram.getProgramId());
                // The source is a fixed prefix plus the spinner text, e.g. choosing "Friend" gives
                // "MOBILE_APP|Friend".
                bean.setSource("MOBILE_APP|" + selected);

                EditText edt = (EditText) findViewById(R.id.main_name_edit);
                bean.setName(edt.getText().toString());

                edt = (EditText) findViewById(R.id.main_email_edit);
                bean.setEmailID(edt.getText().toString());

                edt = (EditText) findViewById(R.id.main_mobile_edit);
                bean.setMobile(edt.getText().toString());

                // The form has no comment field, so a constant "NA" is sent.
                bean.setComment("NA");

                // Only the length of the mobile number is validated: an empty field and a field
                // shorter than 10 characters get different toasts, e.g. "98765" (5 chars) fails
                // the second check, and either failure returns before any network call.
                if (bean.getMobile().length() == 0) {
                    UiUtils.showLongToast(activity, getString(R.string.label_mobile_cant_be_blank));
                    return;
                }

                if (bean.getMobile().length() < 10) {
                    UiUtils.showLongToast(activity, getString(R.string.label_bad_mobile));
                    return;
                }

                // The wait indicator is started here and stopped in both onNext and onError, so
                // every outcome of the call clears it.
                startWait();
                // sendInvitation runs off the main thread; its boolean result or any thrown error
                // is delivered on the main thread, where views and activities can be touched.
                Subscription s = Observable.create(new Observable.OnSubscribe<Boolean>() {
                    @Override public void call(Subscriber<? super Boolean> subscriber) {
                        try {
                            boolean sent = WibmoApi.sendInvitation(ReqInviteActivity.this, bean);
                            subscriber.onNext(new Boolean(sent));
                        } catch (Throwable e) {
                            subscriber.onError(e);
                        } finally {
                            subscriber.onCompleted();
                        }
                    }


                })
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                stopWait();
                                UiUtils.handleError(ReqInviteActivity.this, e);
                            }

                            @Override
                            public void onNext(Boolean aBoolean) {
                                stopWait();
                                // On true, InviteDoneActivity is opened with the program, using
                                // CLEAR_TOP|NEW_TASK, and this form is finished; on false, a
                                // generic alert is shown and the form stays filled in so the user
                                // can retry.
                                if(aBoolean) {
                                    Intent i = new Intent(ReqInviteActivity.this, InviteDoneActivity.class);
                                    i.putExtra("WibmoProgram", wibmoProgram);
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                    finish();
                                } else {
                                    UiUtils.showAlert(ReqInviteActivity.this,
                                            getString(com.telrovan.R.string.error_generic_try_after_st));
                                }
                            }
                        });
                // The subscription is registered with the base class's compositeSubscription
                // rather than held locally.
                if (s != null) {
                    compositeSubscription.add(s);
                }
            }
        });

        initCustomActionBar(false, true);

        // The name is prefilled from the profile and the email from the account name. Focus then
        // goes to the first empty field: if both are filled, the mobile field gets focus; if only
        // the name is filled, the email field gets focus; otherwise the default focus is kept.
        EditText edt = (EditText) findViewById(R.id.main_name_edit);
        edt.setText(UserDataHelper.getProfileDisplayName(this));

        boolean isUserNameAvail = false, isUserMailAvail = false;

        isUserNameAvail = edt.getText().toString().length() == 0 ? false : true;

        edt = (EditText) findViewById(R.id.main_email_edit);
        edt.setText(UserDataHelper.getGoogleAccountName(this));
        isUserMailAvail = edt.getText().toString().length() == 0 ? false : true;

        if (isUserNameAvail && isUserMailAvail) {
            edt = (EditText) findViewById(R.id.main_mobile_edit);
            edt.requestFocus();
        }
        else if (isUserNameAvail) {
            edt = (EditText) findViewById(R.id.main_email_edit);
            edt.requestFocus();
        }

        doHouseKeeping();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.only_about, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Up navigates to WelcomeActivityV2 with CLEAR_TOP|NEW_TASK without finishing this screen;
        // any other item is offered to CoreHelper.handleMenuItem first, then to the superclass.
        if (item.getItemId() == android.R.id.home) {
            Intent i = new Intent(ReqInviteActivity.this, WelcomeActivityV2.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            handled = true;
        } else {
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {handled = super.onOptionsItemSelected(item);}
        }
        return handled;
    }
}
