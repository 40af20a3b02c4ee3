/*
 * Runs the second step of password recovery, checking the answer to a secret question. The
 * ChangePinRequest built by the previous screen arrives as an intent extra, and its question is
 * displayed. Each tap on submit writes the typed answer into that request and sends it to
 * verifyForgotPinOtp on an io thread. A true result forwards the same request to
 * ForgotPwdSetPINActivity and closes this screen. An error reveals a help link that opens
 * feedback.
 */
package com.meltelix.wibmo.core.android.fpw;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltelix.wibmo.backend.pojo.ChangePinRequest;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.hdfc.R;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The Class ForgotPwdSQAActivity.
 */
public class ForgotPwdSQAActivity extends WibmoNonLoggedinActivity {

    /**
     * The pin request.
     */
    private ChangePinRequest pinRequest;
    /**
     * The help link becomes visible only after a failed verification call. Tapping it opens the
     * feedback screen.
     */
    TextView callHelpText;

    /* (non-Javadoc)
     * @see com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        useDialogForWait = true;
        doOnCreatePreChecks();
        setContentView(R.layout.activity_forgot_pwd_sqa);
        initCustomActionBar(false, true);
        doOnCreatePostChecks();
        // Only the "step 2 of 3" subtitle depends on the layout variant. This screen always uses
        // the same layout.
        int layoutVariant = getResources().getInteger(R.integer.ui_var_forgotpwd);
        if (layoutVariant == 1) {
            setActionBarSubTitle(getString(R.string.label_step_2_of_3));
        }


        Button submitButton = (Button) findViewById(R.id.fl_btnSubmit);
        UiUtils.styleButton(activity, submitButton);
        submitButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The answer is written into the shared request before the blank check. The object
                // therefore always holds the latest typed answer, even one that is rejected as
                // empty.
                EditText secretQuestionEdit = (EditText) findViewById(R.id.main_secret_question_aedit);
                pinRequest.setSecretAnswer(secretQuestionEdit.getText().toString());

                if (pinRequest.getSecretAnswer().length() == 0) {
                    UiUtils.showLongToast(activity, getString(R.string.label_security_answer_blank));
                } else {
                    startWait();

                    final Activity self = ForgotPwdSQAActivity.this;
                    // The io and main-thread split and the onError/onCompleted handling match the
                    // calls in ForgotPwdActivity.
                    Subscription subscription = Observable.create(new Observable
                            .OnSubscribe<Boolean>() {
                        @Override
                        public void call(final Subscriber<? super Boolean> subscriber) {
                            try {
                                // The program id comes from the inherited wibmoProgram. The
                                // request now carries the previous step's data plus the answer.
                                boolean success = WibmoApi.verifyForgotPinOtp(self, wibmoProgram
                                        .getProgramId(), pinRequest);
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
                                    // Only an error reveals the help link, and it then stays
                                    // visible. A false result shows just the generic alert.
                                    if (callHelpText.getVisibility() != View.VISIBLE) {
                                        callHelpText.setVisibility(View.VISIBLE);
                                    }

                                }

                                @Override
                                public void onNext(Boolean t) {
                                    stopWait();
                                    if (t) {
                                        // The same request object, now including the answer, is
                                        // forwarded under the same extra key. finish() removes
                                        // this step from the back stack.
                                        Intent intent = new Intent(self, ForgotPwdSetPINActivity.class);
                                        intent.putExtra("ForgotPwdReqBean", pinRequest);
                                        startActivity(intent);
                                        self.finish();
                                    } else {
                                        UiUtils.showAlert(self, getString(com.telrovan.R.string.error_generic_try_after_st));
                                    }
                                }
                            });
                    if (subscription != null) {
                        compositeSubscription.add(subscription);
                    }

                }
            }
        });

        ImageView poweredbyLogoButton = (ImageView) findViewById(R.id.poweredby_logo);
        // Unlike the first step, the footer handlers here are attached without checking the
        // enable_footer_action resource.
        poweredbyLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_poweredby)));
                startActivity(intent);
            }
        });

        ImageView pciLogoButton = (ImageView) findViewById(R.id.pci_logo);
        BankLogoHelper.setFooterLogo(getActivity(), pciLogoButton, null);
        pciLogoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wibmoProgram != null) {
                    if (wibmoProgram.getBankURL() != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(wibmoProgram.getBankURL()));
                        startActivity(intent);
                    }
                }
            }
        });

        if (!UiUtils.isNetworkAvailable(this)) {
            UiUtils.showLongToast(this, getString(R.string.error_nw_missing));
        }


        // The previous step puts the request under "ForgotPwdReqBean", and it is read back as a
        // Serializable. Its secret question fills the label above the answer field.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pinRequest = (ChangePinRequest) extras.getSerializable("ForgotPwdReqBean");
            final TextView secretQuestionvalue = (TextView) findViewById(R.id.main_sq_value);
            secretQuestionvalue.setText(pinRequest.getSecretQuestion());
        }

        // This is assigned after the submit listener is created, but the listener's onError can
        // only run after a tap, by which time this field is set.
        callHelpText = (TextView) findViewById(R.id.call_help_text);
        callHelpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UiUtils.openFeedback(activity);
            }
        });

        doHouseKeeping();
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
        // The menu handling is the same as in the first step: the up arrow finishes, About opens
        // the about page, and anything else goes to the superclass.
        boolean processed = false;
        int id = item.getItemId();
        if (item.getItemId() == android.R.id.home) {
            finish();
            processed = true;
        } else if (id == R.id.menu_about) {
            UiUtils.openAbout(this);
            processed = true;
        }

        return processed ? processed : super.onOptionsItemSelected(item);
    }
}
