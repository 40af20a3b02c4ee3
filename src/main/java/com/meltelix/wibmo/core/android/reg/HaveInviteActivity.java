/*
 * Lets a user who is not logged in redeem an invitation code for a program, either typed into two
 * fields or parsed from a URL passed in the launch extras, and both routes end in submitInvite.
 * submitInvite runs its steps on an IO thread: it refreshes the program list, validates the
 * invitation, fetches secret questions, switches to the invited program, checks registration
 * status and applies that program's theme. It stores its results in the fields invitedProgramId,
 * program and registrationStatus. The observer on the main thread reads those fields to choose
 * between an alert, RegisterC1Activity and RegWithAnotherBankActivity. A wait indicator starts
 * before the work and is stopped in both onNext and onError.
 */
package com.meltelix.wibmo.core.android.reg;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.WibmoApi;
import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.ThemeHelper;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.setting.SecretQuestionApi;

import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class HaveInviteActivity extends WibmoNonLoggedinActivity {

    /**
     * Starts as the program from the extras, or the inherited wibmoProgram if there is none, and
     * is replaced on the IO thread by the invited program once validation returns an id.
     */
    WibmoProgram program;
    /**
     * Written on the IO thread and read by onNext on the main thread, where null is handled as a
     * failed invitation with a generic error alert.
     */
    String invitedProgramId;
    /**
     * Holds the flags read in onNext under "registeredWithProgram" and "registeredWithWibmo", and
     * is filled only when validation returned a non-null program id.
     */
    Map<String, Boolean> registrationStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        doOnCreatePreChecks();

        setContentView(R.layout.activity_have_invite);

        doOnCreatePostChecks();
        useDialogForWait = true;

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            new StringBuilder("Intent extras: ").append(bundle.keySet());
            program = (WibmoProgram)bundle.getSerializable("WibmoProgram");
        }
        // If the extras carry no program, the inherited wibmoProgram is used, so submitInvite has
        // a program id to validate against.
        if (program == null) {
            program = wibmoProgram;
        }

        Button btn = (Button) findViewById(R.id.main_btnSubmitInvite);
        UiUtils.styleButton(activity, btn);

        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Both fields are read when the button is clicked and passed on as they are, with
                // nothing checking here for empty text.
                String code = ((EditText) findViewById(R.id.main_code_edit))
                        .getText().toString();
                String emailOrMobile = ((EditText) findViewById(R.id.main_email_edit))
                        .getText().toString();

                submitInvite(code, emailOrMobile);
            }
        });


        initCustomActionBar(false, true);

        if (bundle != null) {
            new StringBuilder("url_action: ").append(bundle.getString("url_action"));

            // The URL path runs only when the url_action extra equals "yes", and comparing from
            // the literal also covers a missing extra.
            if ("yes".equals(bundle.getString("url_action"))) {

                new StringBuilder("url_passed: ").append(bundle.getString("url_passed"));

                String urlPassed = bundle.getString("url_passed");
                if (urlPassed != null) {
                    if (urlPassed.indexOf("/0/invite") != -1) {
                        int codePos = urlPassed.indexOf("invit=");
                        int vrfcdPos = urlPassed.indexOf("&vrfcd=");

                        if (codePos != -1 && vrfcdPos != -1) {
                            String code =urlPassed.substring(codePos + 6, vrfcdPos);
                            String emailOrMobile =urlPassed.substring(vrfcdPos + 7);

                            ((EditText) findViewById(R.id.main_code_edit))
                                    .setText(code);
                            ((EditText) findViewById(R.id.main_email_edit))
                                    .setText(emailOrMobile);

                            // The parsed values are shown in the fields and then submitted at
                            // once, without waiting for a click.
                            submitInvite(code, emailOrMobile);

                        } else {
                            UiUtils.showLongToast(this, getString(R.string.error_bad_url));
                        }
                    } else {
                        UiUtils.showLongToast(this, getString(R.string.error_bad_url));
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.only_about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // Up navigation starts WelcomeActivityV2 with CLEAR_TOP and NEW_TASK instead of just
        // finishing this screen.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            handled = true;
        } else {
            // Any other item goes to the shared CoreHelper handler first, and to the framework
            // only if that handler does not consume it.
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled =  super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Starts the wait, runs validation and the follow-up lookups off the main thread, and delivers
     * one onNext or onError to the observer on the main thread.
     */
    private void submitInvite(final String code, final String emailOrMobile) {
        startWait();
        final HaveInviteActivity host = this;

        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                try {
                    // The program list is refreshed first, ahead of validation and the
                    // UserSession.getProgramById lookup further down.
                    WibmoApi.refreshProgramList(host);
                    invitedProgramId = WibmoApi.validateInvitation2(getApplicationContext(), program.getProgramId(), code, emailOrMobile);
                    // A null id ends the work early with onNext rather than onError, so the
                    // observer shows the generic error alert and skips the registration checks.
                    if (invitedProgramId == null) {
                        subscriber.onNext(Boolean.TRUE);
                        return;
                    }

                    // fetch secret questions..
                    SecretQuestionApi.fetchSecretQuestions(host);

                    // program is reassigned here so that the "already have account" alert names
                    // the invited program, not the one this screen started with.
                    program = UserSession.getProgramById(invitedProgramId);
                    registrationStatus = WibmoApi.checkRegistrationStatus(getApplicationContext(), program, emailOrMobile);

                    ThemeHelper.applyTheme(program.getThemeId());

                    // The emitted value is never read. onNext only signals that validation returned
                    // no id or that every step above finished without throwing.
                    subscriber.onNext(new Boolean(true));
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    // onCompleted runs on every path, the early return included, but the
                    // observer's onCompleted is empty, so the wait is stopped in onNext and
                    // onError instead.
                    subscriber.onCompleted();
                }
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Boolean>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // On failure the user stays on this screen with the fields intact, though fields
                // set before the exception keep their new values.
                UiUtils.handleError(host, e);
                stopWait();
            }

            @Override
            public void onNext(Boolean aBoolean) {
                // The null check comes first so that registrationStatus, which is unset on the
                // early-return path, is never read when validation failed.
                boolean registeredWithProgram = invitedProgramId != null && registrationStatus.get("registeredWithProgram");

                // The wait is stopped before any alert or navigation, so the indicator does not
                // outlive this screen.
                stopWait();

                if (registeredWithProgram) {
                    UiUtils.showAlert(HaveInviteActivity.this, "Sorry, you already have account with " + program.getProgramName());
                } else {
                    if (invitedProgramId == null) {
                        UiUtils.showAlert(HaveInviteActivity.this, "Sorry, We had an error, please try after some time.");
                    } else {
                        // With an id present and no account for the program, the Wibmo flag picks
                        // the route: false goes to RegisterC1Activity and true goes to
                        // RegWithAnotherBankActivity.
                        boolean registeredWithWibmo = registrationStatus.get("registeredWithWibmo");
                        if (!registeredWithWibmo) {
                            if (invitedProgramId != null) {
                                Intent intent = new Intent(HaveInviteActivity.this, RegisterC1Activity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("code", code);
                                intent.putExtra("emailMobile", emailOrMobile);
                                WibmoProgram inviteProgram = UserSession.getProgramById(invitedProgramId);
                                intent.putExtra("WibmoProgram", inviteProgram);
                                startActivity(intent);
                                // The activity finishes after handing over the code, the contact
                                // and the invited program, so Back does not return to the invite
                                // form.
                                finish();
                            }
                        } else {
                            // registered with wibmo
                            Intent intent = new Intent(HaveInviteActivity.this, RegWithAnotherBankActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("emailMobile", emailOrMobile);
                            intent.putExtra("code", code);
                            intent.putExtra("WibmoProgram", UserSession.getProgramById(invitedProgramId));
                            startActivity(intent);
                            finish();
                        }
                    }
                }
            }
        });

        // The subscription is kept in the inherited compositeSubscription along with the
        // activity's other subscriptions.
        if (subscription != null) {
            compositeSubscription.add(subscription);
        }
    }
}
