/*
 * Collects the mobile number, and the referral code when that feature is enabled, that starts
 * registration for a program, and checks them with the server before routing onward. The program
 * comes from the launching intent, from an inherited default, or from a program ID parsed out of
 * an external URL. In the URL case, ProgramLoadOnSubscribe loads it on the io scheduler and writes
 * selectedProgram. On submit, the input is validated, READ_PHONE_STATE is obtained, and
 * RegistrationCheckOnSubscribe returns a map whose flags pick an alert, RegisterC1Activity or
 * RegWithAnotherBankActivity. Each background job starts a wait indicator, and its observer stops
 * it.
 */
package com.meltelix.wibmo.core.android.reg;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.meltelix.wibmo.core.android.UiUtils;
import com.meltelix.wibmo.core.android.base.WibmoNonLoggedinActivity;
import com.meltelix.wibmo.core.android.image.BankLogoHelper;
import com.meltelix.wibmo.core.android.service.WibmoEventService;
import com.meltelix.wibmo.core.android.util.PermissionUtils;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.android.welcome.WelcomeActivityV2;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.WibmoEvent;
import com.meltelix.wibmo.core.pojo.WibmoProgram;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.TextEditor;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * selectedProgram is package-visible because ProgramLoadOnSubscribe writes it and
 * RegistrationCheckOnSubscribe reads it, both on the io thread.
 */
public class RegisterPreActivity extends WibmoNonLoggedinActivity {     // non-logged-in activity


    /** The program selected previously */
    WibmoProgram selectedProgram;


    /** Butterknife views */
    @BindView(R.id.mobile_edit) TextEditor mobileEdit;
    /**
     * These bound fields stay null until ButterKnife.bind runs after setContentView, so nothing
     * before that point may touch them.
     */
    @BindView(R.id.referral_code_edit) TextEditor referralCodeEdit;
    @BindView(R.id.main_btnSubmit) Button loginBtn;
    @BindView(R.id.pci_logo) ImageView banklogo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the program being passed
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Extras without a WibmoProgram entry leave selectedProgram null; the inherited
            // wibmoProgram is used only when there are no extras at all.
            selectedProgram = (WibmoProgram) extras.getSerializable("WibmoProgram");
        } else {
            selectedProgram = wibmoProgram;
        }

        if (extras != null) {
            // The literal is the receiver, so a missing url_action key simply skips URL handling.
            if ("yes".equals(extras.getString("url_action"))) {
                // A URL was passed from external source;
                final String url_passed = extras.getString("url_passed");
                if (url_passed != null) {
                    // The URL must contain the registration path before a program ID is looked
                    // for; if either search fails, the code shows a toast and finishes.
                    int idx = url_passed.indexOf("/0/registration");
                    if (idx == -1) {
                        // did not find pattern; exit with error
                        UiUtils.showLongToast(this, getString(R.string.error_bad_url));
                        // finish() only schedules closing, so onCreate carries on and still sets
                        // up the layout below.
                        finish();
                    } else {
                        String findToken = "programID=";
                        idx = url_passed.indexOf(findToken);
                        if (idx == -1) {
                            // No program found; exit with error
                            UiUtils.showLongToast(this, getString(R.string.error_bad_url));
                            finish();
                        } else {
                            // Everything after "programID=" up to the next "&" becomes the ID.
                            // "…/0/registration?programID=123" gives "123", and
                            // "…programID=123&x=1" also gives "123".
                            String programID = url_passed.substring(idx + findToken.length());
                            int ampIdx = programID.indexOf('&');
                            if (ampIdx != -1) {
                                programID = programID.substring(0, ampIdx);
                            }
                            // Try to refresh programs

                            startWait();

                            // ProgramLoadOnSubscribe refreshes the program list and replaces
                            // selectedProgram on the io thread; RegistrationCheckSubscriber then
                            // stops the wait on the main thread or shows the error.
                            Subscription s = Observable.create(new ProgramLoadOnSubscribe(this, this, programID))
                                    .subscribeOn(Schedulers.io())                     // this runs on the given executor above
                                    .observeOn(AndroidSchedulers.mainThread())     // use mainThread to guaranteed UI updated
                                    .subscribe(new RegistrationCheckSubscriber(this, this));

                            if (s != null) {
                                // The subscription is kept in the inherited compositeSubscription,
                                // the same way as the registration check below.
                                compositeSubscription.add(s);
                            }
                        }
                    }
                }
            }
        }


        doOnCreatePreChecks();

        // set the base layout for this activity
        setContentView(R.layout.activity_pre_reg);

        doOnCreatePostChecks();

        ButterKnife.bind(this);
        useDialogForWait = true;

        initCustomActionBar(false, true);

        UiUtils.styleButton(activity, loginBtn);


        /** Reuse the mobile number if present from earlier */
        String userName = UserSession.getUserName(this);
        // A stored name containing "@" is taken as an email and is not prefilled; a reused number
        // gets its cursor placed at the end.
        if (userName != null && userName.indexOf("@") == -1) {
            mobileEdit.setText(userName);
            mobileEdit.setSelection(mobileEdit.getText().length());
        }

        BankLogoHelper.setFooterLogo(getActivity(), banklogo, null);
        banklogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This uses the inherited wibmoProgram rather than selectedProgram, and does
                // nothing when the program or its bank URL is null.
                if (wibmoProgram != null && wibmoProgram.getBankURL() != null) {
                    UiUtils.openLink(getApplicationContext(), wibmoProgram.getBankURL());
                }
            }
        });

        // The same boolean resource also decides whether doUserProgramRegCheck reads the referral
        // field at all.
        if (!getResources().getBoolean(R.bool.enable_referral_code)) {
            referralCodeEdit.setVisibility(TextView.GONE);
        } else {
            referralCodeEdit.setVisibility(TextView.VISIBLE);
        }


        doHouseKeeping();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.only_about, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // noinspection SimplifiableIfStatement
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // CLEAR_TOP with NEW_TASK reuses an existing welcome screen and drops the activities
            // above it.
            Intent intent = new Intent(this, WelcomeActivityV2.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            handled = CoreHelper.handleMenuItem(item, this);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }

        return handled;
    }


    /**
     * Runs from the submit button and again from onRequestPermissionsResult once the phone-state
     * permission is granted, so every check below is repeated on that second pass.
     */
    @OnClick(R.id.main_btnSubmit)
    public void doUserProgramRegCheck() {
        // start the registration step 1
        String mobile = mobileEdit.getText().toString().replaceAll(" ", "");
        String referralCode = null;
        if (getResources().getBoolean(R.bool.enable_referral_code)) {
            // For example, " AB 12 " becomes "ab12", and the cleaned value is written back into
            // the field. When the feature is off the code stays null, and
            // RegistrationCheckOnSubscribe then reports the referral code as valid.
            referralCode = referralCodeEdit.getText().toString().toLowerCase().trim().replaceAll(" ", "");
            referralCodeEdit.setText(referralCode);
        }

        if ((mobile == null || mobile.length() == 0)) {
            UiUtils.showAlert(activity, activity.getString(R.string.error_mobile_missing));
            return;
        }

        // Verify the mobile number here
        try {
            // parseLong accepts a leading sign, so "+919876543210" passes here and is stopped only
            // by the length and digit test below; "98765 43210" becomes "9876543210" and passes
            // both checks.
            Long.parseLong(mobile);
        } catch (NumberFormatException nfe) {
            UiUtils.showAlert(activity, activity.getString(R.string.label_enter_valid_mob_num));
            return;
        }

        // Exactly 10 digits are required after spaces are removed.
        if (mobile.length() != 10 || !mobile.matches("[0-9]+")) {
            UiUtils.showAlert(activity, activity.getString(R.string.label_enter_valid_mob_num));
            return;
        }

        // check the READ_PHONE_STATE permission
        if (PermissionUtils.checkPermission(activity, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            // we don't have permission, see if we need to show the rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.READ_PHONE_STATE)) {

                // When a rationale is due, the system request waits until the user confirms the
                // dialog.
                PermissionUtils.showDialogThen(activity,
                        getString(R.string.phone_state_permission_rationale),
                        new Runnable() {
                            @Override
                            public void run() {
                                // we request permission from system after clicking OK
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                        10);
                            }
                        });
            } else {
                // no need to show rationale, we request permission from system right away.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        10);
            }

            // Submission stops here and resumes in onRequestPermissionsResult, whose request code
            // must match the 10 used above.
            return;
        }
        /** Helper method to change the active user if necessary */
        UserSession.switchUser(activity, mobile);


        // proceed with registration if all good
        final String regMobileNumber = mobile;
        // The anonymous observer below captures these, so they must be final locals.
        final String regReferralCode = referralCode;

        // Every outcome of the check must end the wait, so stopWait appears in both onError and
        // onNext.
        startWait();

        Subscription regChecker = Observable.create(new RegistrationCheckOnSubscribe(this, this, mobile, referralCode))
                .subscribeOn(Schedulers.io())                     // this runs on the given executor above
                .observeOn(AndroidSchedulers.mainThread())     // use mainThread to guaranteed UI updated
                .subscribe(new Observer() {
                    @Override public void onCompleted() {
                    }

                    @Override public void onError(Throwable e) {
                        stopWait();
                        UiUtils.handleError(RegisterPreActivity.this, e);
                    }

                    @Override public void onNext(Object resultObj) {
                        Map retMap = (Map) resultObj;
                        stopWait();

                        boolean amIRegistered = (boolean) retMap.get("registeredWithProgram");
                        boolean isValidReferralCode = (boolean) retMap.get("isValidReferralCode");

                        // The order of checks matters: an existing account for the program wins
                        // over a bad referral code, and registeredWithWibmo is read only after
                        // both of those checks pass.
                        if (amIRegistered) {
                            // Means already registered with the selected program.
                            UiUtils.showAlert(RegisterPreActivity.this,
                                    String.format(getString(R.string.label_you_already_have_account),
                                            selectedProgram.getProgramName()));
                        } else if (!isValidReferralCode) {
                            UiUtils.showAlert(RegisterPreActivity.this,
                                    getString(R.string.error_bad_referral_code));
                        } else {

                            boolean amIRegisteredWithWibmo = (boolean) retMap.get("registeredWithWibmo");

                            if (!amIRegisteredWithWibmo) {
                                /*
                                 * Not registered with Wibmo yet: record the event and
                                 * continue with the first registration step
                                 */

                                Map extraData = new HashMap<>(3);
                                // A passing "Registration_S1" event is queued with the number,
                                // device ID and program before leaving for the first registration
                                // step.
                                WibmoEvent event = new WibmoEvent();
                                event.setEventType(WibmoEvent.TYPE_NON_TXN);
                                event.setStatus("Pass");

                                extraData.put("RegMobileNumber", regMobileNumber);
                                extraData.put("DeviceID", DeviceInfo2.getDeviceInfo(RegisterPreActivity.this).deviceId);
                                extraData.put("ProgramSelected", selectedProgram);

                                event.setExtraData(extraData);
                                WibmoEventService.enqueueEvent(getApplicationContext(), "Registration_S1", event);

                                // pass the mobile number, program and referral code to next activity
                                Intent intent = new Intent(RegisterPreActivity.this, RegisterC1Activity.class);
                                // CLEAR_TOP with NEW_TASK plus finish() takes this screen off the
                                // back stack, so Back from the next step does not return here.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("emailMobile", regMobileNumber);
                                intent.putExtra("WibmoProgram", selectedProgram);
                                intent.putExtra("referralCode", regReferralCode);
                                startActivity(intent);
                                finish();
                            } else {
                                /*
                                 * Already registered with Wibmo: continue with registration
                                 * for this program as another bank
                                 */
                                Intent intent = new Intent(RegisterPreActivity.this, RegWithAnotherBankActivity.class);
                                // Unlike the RegisterC1Activity path, this route does not forward
                                // the referral code.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("emailMobile", regMobileNumber);
                                intent.putExtra("WibmoProgram", selectedProgram);
                                startActivity(intent);
                                finish();
                            }
                        }

                    }
                });

        if (regChecker != null) {
            compositeSubscription.add(regChecker);
        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 10 comes from doUserProgramRegCheck. A grant reruns the whole submit, while a
        // denial or an empty result array from a cancelled request shows a snackbar pointing to
        // settings.
        if (requestCode == 10) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doUserProgramRegCheck();
            } else {
                PermissionUtils.showSettingsSnackbar(activity,
                        getString(R.string.phone_state_permission_missing_msg));
            }
        } else {
            // Other request codes are passed on to the base activity unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
